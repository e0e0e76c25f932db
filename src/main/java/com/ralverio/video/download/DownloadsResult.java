/*
 * Plain holder pairing a result code with an array of contents. The constructor leaves resultCode
 * at 0 and contents null.
 */
package com.ralverio.video.download;

public class DownloadsResult {
	public int resultCode;
	public Object[] contents;
	// ======================================================
	// コンストラクタ
	// ======================================================
	/**
	 * コンストラクタ
	 **/
	public DownloadsResult() {
		// 処理なし
	}

}
