package cn.sharesdk.onekeyshare;

/**
 * Callbacks for the outcome of a share; info carries text about a finished share or a problem with
 * an unfinished one.
 */
public interface ShareListener {

    /**
     * 分享成功回调接口函数
     */
    void success();

    /**
     * 取消分享回调接口函数
     */
    void cancel();

    /**
     * 分享失败回调接口函数
     */
    void failure();

    /**
     * what info of hit publish when the share is completed <br>
     *
     * Or some problem happene when the share uncompleted<br>
     */
    void info(String s);
}
