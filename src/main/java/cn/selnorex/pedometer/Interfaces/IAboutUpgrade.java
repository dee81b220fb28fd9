package cn.selnorex.pedometer.Interfaces;

/**
 * 关于升级的接口。
 */
public interface IAboutUpgrade {
    /**
     * 接收到错误码或提示码
     * @param messageCode 错误码或提示码
     */
    void messageCode(int messageCode);

    /**
     * 当前升级的进度。
     * @param total 固件的大小
     * @param current 当前进度返回
     */
    void curUpgradeProgress(int total, int current);

    /**
     * 新版本的版本号和描述内容。
     * @param ver 版本号
     * @param description 描述内容
     */
    void theNewVersion(String ver, String description);
}
