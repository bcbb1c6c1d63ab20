package cn.seldanix.dyload_common.control_manager;

public class SeldaNixDyLoadBooterCtrlMgr {
    /**
     * This is process-wide. It is null until setProcessor runs, and a later call replaces it.
     */
    private static ControlManagerProcessor mProcessor = null;

    public static void setProcessor(ControlManagerProcessor processor) {mProcessor = processor;}
    public static ControlManagerProcessor getProcessor() {return mProcessor;}
}
