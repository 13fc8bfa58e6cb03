/*
 * Holds one row of the message cache. Its fields mirror the message table's columns, start at
 * zero, empty or MESSAGE_USER_TYPE_USER, and are filled by MessageDao when reading.
 */
package jp.renrevex.apphelp.database;

public class MessageEntity {
	
	/**
	 * MessageDao.insertOrReplace writes these values to the user_type column, and findByIssueId
	 * reads them back.
	 */
	public static final int MESSAGE_USER_TYPE_USER = 0;
	
	public static final int MESSAGE_USER_TYPE_ADMIN = 1;

	private int mRowId = 0;
	
	private String mIssueId = "";

	private String mMessageId = "";
	
	private String mMessage = "";
	
	private int mUserType = MESSAGE_USER_TYPE_USER;
	
	private String mSendDate = "";
	
	public int getRowId() {
		return mRowId;
	}

	public void setRowId(int pRowId) {
		mRowId = pRowId;
	}

	public String getIssueId() {
		return mIssueId;
	}

	public void setIssueId(String pIssueId) {
		mIssueId = pIssueId;
	}
	
	public String getMessageId() {
		return mMessageId;
	}
	
	public void setMessageId(String pMessageId){
		mMessageId = pMessageId;
	}
	
	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String pMessage) {
		mMessage = pMessage;
	}
	
	public int getUserType(){
		return mUserType;
	}
	
	public void setUserType(int pUserType) {
		mUserType = pUserType;
	}

	public String getSendDate(){
		return mSendDate;
	}
	
	public void setSendDate(String pSendDate){
		mSendDate = pSendDate;
	}
}
