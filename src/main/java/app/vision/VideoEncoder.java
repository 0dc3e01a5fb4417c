package app.vision;

/**
 * 视频编码器接口
 */
public interface VideoEncoder {

    /**
     * 编码前调用，启动编码器
     */
    void start();

    /**
     * 编码一帧
     *
     * @param frameBytes 需要编码的 yuv 一帧数据
     */
    void encodeFrame(byte[] frameBytes);

    /**
     * 停止编码器，释放编码器资源
     */
    void stop();
}
