// Stand-in for the SDK's result of rule matching: a detail id and its new rule names.
package kd.sdk.tmc.bei.util;

public class MatchResultBean {

    private final Object id;
    private final String newRuleName;

    public MatchResultBean(Object id, String newRuleName) {
        this.id = id;
        this.newRuleName = newRuleName;
    }

    public Object getId() {
        return id;
    }

    public String getNewRuleName() {
        return newRuleName;
    }
}
