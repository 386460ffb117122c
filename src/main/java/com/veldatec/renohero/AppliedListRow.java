/*
 * Data for one applied-list row; bHeader decides whether job fields or applicant fields display.
 */
package com.veldatec.renohero;

public class AppliedListRow {
    public boolean bHeader;
    public String jobName;
    public int availCount;
    public String userName;
    public String userID;
    public String userPhone;
    public String certNo;
    public String certExpiry;
    public String certCopy;
    public long unreadCount;
}
