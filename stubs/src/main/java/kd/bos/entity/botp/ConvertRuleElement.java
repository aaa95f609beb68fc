// Stand-in for the platform's conversion rule: its group-by policy (the fields whose values put
// source rows into one target bill).
package kd.bos.entity.botp;

public class ConvertRuleElement {

    private final GroupByPolicy groupByPolicy;

    public ConvertRuleElement(String groupByField) {
        this.groupByPolicy = new GroupByPolicy(groupByField);
    }

    public GroupByPolicy getGroupByPolicy() {
        return groupByPolicy;
    }

    public static class GroupByPolicy {
        private final String groupByField;

        public GroupByPolicy(String groupByField) {
            this.groupByField = groupByField;
        }

        public String getGroupByField() {
            return groupByField;
        }
    }
}
