// Stand-in for the analysis framework's kinds of temporary file; each kind is a sub-folder of
// the file folder (see ServerFileAccesser).
package com.kingdee.bos.qing.filesystem.manager.model;

public enum QingTempFileType {
	EXPORT
}
