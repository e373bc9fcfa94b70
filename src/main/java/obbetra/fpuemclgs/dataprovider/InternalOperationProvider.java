package obbetra.fpuemclgs.dataprovider;

import java.util.Set;

import obbetra.fileexplorer.task.CopyProgressTask;

/**
 * 用于内建复制、移动的接口
 */
public interface InternalOperationProvider {

	// 如果传入的是数据类型不是要求的一定要报错
	boolean InternalCopy(Set<?> src, FeLogicFile desDir, CopyProgressTask task);

	// 如果传入的是数据类型不是要求的一定要报错
	boolean InternalCut(Set<?> src, FeLogicFile desDir, CopyProgressTask task);
}
