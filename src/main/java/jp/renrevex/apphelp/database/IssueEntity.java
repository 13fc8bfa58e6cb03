package jp.renrevex.apphelp.database;

/**
 * Cached issue (inquiry) row. Strings default to "", so a new entity already satisfies the
 * table's NOT NULL columns.
 */
public class IssueEntity {

	private int mRowId = 0;
	
	private String mIssueId = "";
	
	private int mStatus = 0;
	
	private String mMessage = "";
	
	public void setRowId(int pRowId) {
		mRowId = pRowId;
	}

	public String getIssueId() {
		return mIssueId;
	}

	public void setIssueId(String pIssueId) {
		mIssueId = pIssueId;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int pStatus) {
		mStatus = pStatus;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String pMessage) {
		mMessage = pMessage;
	}
}
