package obbetra.fpuemclgs;

/**
 * 方向标志
 *
 * 前进
 * 后退
 * 刷新列表
 */
public enum DIR_ENTER_MODE {FORWARD, BACK, REFRESH};
