package m.mifan.mjpegplayer;

/**
 * 字符串保存地
 */
public final class R {

    private R() {
    }

    public static final class string {

        public static final int app_name = 0x7f0f001b;


        private string() {
        }
    }

}
