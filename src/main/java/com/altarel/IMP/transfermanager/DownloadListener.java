/*
 * Callback contract for a transfer's progress percentage and for its errors, with the handler
 * involved.
 */
package com.altarel.IMP.transfermanager;

import com.altarel.IMP.transfermanager.transfer.Transfer;

public interface DownloadListener {
	
	public void onProgress( Transfer download , int percent);
	
	public void onError( Transfer download, Exception e, BaseTransfer handler );

}
