/*
 * Loads a YAML resource into an instance of the given class with SnakeYAML, under the loader
 * limits from createSecureOptions. It returns null when no resource exists at the path, and parse
 * or binding errors pass to the caller.
 */
package kd.bos.eye.api.limiter.config;

import java.io.InputStream;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class YamlConfigLoader {
    public static <T> T load(String path, Class<T> type) throws Exception {
        // Class.getResourceAsStream resolves a path without a leading slash relative to this
        // class's package, and a path with one from the classpath root.
        try (InputStream in = YamlConfigLoader.class.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }

            LoaderOptions options = createSecureOptions();

            Yaml yaml = new Yaml(new Constructor(type, options));

            return yaml.load(in);
        }
    }

    public static LoaderOptions createSecureOptions() {
        LoaderOptions options = new LoaderOptions();
        // 限制集合的最大别名数
        options.setMaxAliasesForCollections(10);
        // 限制代码点总数
        options.setCodePointLimit(1_000_000);
        // 禁止重复键
        options.setAllowDuplicateKeys(false);
        // 禁止递归键（循环引用）
        options.setAllowRecursiveKeys(false);
        // 枚举解析不区分大小写
        options.setEnumCaseSensitive(false);

        return options;
    }

}
