// Stand-in for the platform's event asking a report form whether its list is a tree.
package kd.bos.report.events;

public class TreeReportListEvent {

    private boolean treeReportList;

    public boolean isTreeReportList() {
        return treeReportList;
    }

    public void setTreeReportList(boolean treeReportList) {
        this.treeReportList = treeReportList;
    }
}
