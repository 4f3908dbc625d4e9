package kd.bos.config;

/**
 * Stand-in for the host's kd.bos.config.SaasLayer: the configuration files of a kind that the
 * layers (platform, industry, customer) contribute, from the setting saas.layer.&lt;kind&gt;
 * (classpath paths separated by ",").
 */
public class SaasLayer {

    public static String[] getConfigByType(ConfigSense sense) {
        String paths = System.getProperty("saas.layer." + sense.name(), "").trim();
        return paths.isEmpty() ? new String[0] : paths.split("\\s*,\\s*");
    }
}
