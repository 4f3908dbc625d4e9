package kd.bos.framework.zoowhisper;

/**
 * Stand-in for the host's kd.bos.framework.zoowhisper.ZooEventifyCenterFactory.
 */
public class ZooEventifyCenterFactory {
    private static final ZooEventifyCenter CENTER = new ZooEventifyCenter();

    public static ZooEventifyCenter getMessageCenter() {
        return CENTER;
    }
}
