/*
 * Decides whether async-profiler can run on the current JVM by checking the OS name and the CPU
 * architecture against supported sets. The private constructor fills a supported-OS set, computes
 * the OS flag once, and builds the supported-arch set plus two alias maps (canonical name to
 * aliases, alias to canonical name). These come from built-in entries and then from the system
 * property monitor.flamegraph.alias.arch.config. A listener on that key rebuilds all three arch
 * structures into fresh collections and swaps the static references. isAsyncProfilerAvailable
 * combines the fixed OS flag with a fresh os.arch lookup through the alias map on every call.
 */
package kd.bos.eye.api.flamegraphs;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

/**
 * The singleton is created during class initialization, and static initializers run in textual
 * order, so SINGLETON must stay declared after the collection fields or the constructor would
 * receive null sets.
 */
public class AsyncProfilerConfig {
    private static final Log LOGGER = LogFactory.getLog(AsyncProfilerConfig.class);

    /**
     * 字符串 "unknown"
     */
    static final String STRING_UNKNOWN = "unknown";
    /**
     * 已知支持 async-profiler 的操作系统
     */
    private static final Set<String> SUPPORTED_OSTYPE_SET = new HashSet<>();
    /**
     * 本操作系统是否支持 async-profiler
     */
    private static boolean isSupportedOs = false;
    /**
     * 已知支持 async-profiler 的CPU类型
     */
    private static Set<String> SUPPORTED_ARCH_SET = new HashSet<>();
    /**
     * 系统参数 别名ARCH配置的key
     */
    static final String ALIAS_ARCH_CONFIG_KEY = "monitor.flamegraph.alias.arch.config";
    /**
     * ARCH与别名的映射关系
     */
    private static Map<String,Set<String>> ARCH_ALIASSET_MAP = new HashMap<>( 32 );
    /**
     * 别名与ARCH的映射关系
     */
    private static Map<String,String> ALIAS_ARCH_MAP = new HashMap<>( 32 );
    /**
     * 单例
     */
    private static final AsyncProfilerConfig SINGLETON = new AsyncProfilerConfig();

    /**
     * 执行支持的操作系统类型、CPU类型等的初始化
     */
    private AsyncProfilerConfig() {
        initOsName( SUPPORTED_OSTYPE_SET );
        // Evaluated only once, and the change listener never recomputes it; a Windows result maps
        // to a display name that initOsName does not add, so the flag is false there.
        isSupportedOs = SUPPORTED_OSTYPE_SET.contains( detectOsType() );

        // The initial build writes straight into the static collections; later rebuilds use new
        // ones instead.
        initOsArch( SUPPORTED_ARCH_SET,ARCH_ALIASSET_MAP,ALIAS_ARCH_MAP );
        //ARCH 别名配置变化的监听者
        ConfigurationUtil.observeChange( ALIAS_ARCH_CONFIG_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                LOGGER.info( "Flamegraph arch config changed" );
                Set<String> NEW_SUPPORTED_ARCH_SET = new HashSet<>( 32);
                Map<String,Set<String>> NEW_ARCH_ALIASSET_MAP = new HashMap<>( 32 );
                Map<String,String> NEW_ALIAS_ARCH_MAP = new HashMap<>( 32 );
                // The replacement collections are filled completely before any static field points
                // at them, so a lookup never sees a half-built set or map.
                initOsArch( NEW_SUPPORTED_ARCH_SET,NEW_ARCH_ALIASSET_MAP,NEW_ALIAS_ARCH_MAP );

                SUPPORTED_ARCH_SET = NEW_SUPPORTED_ARCH_SET;
                ARCH_ALIASSET_MAP = NEW_ARCH_ALIASSET_MAP ;
                ALIAS_ARCH_MAP = NEW_ALIAS_ARCH_MAP;
            }
        });
    }

    void initOsName(Set<String> osNameSet) {
        osNameSet.add( OsType.LINUX.getDisplayName() );
        osNameSet.add( OsType.MACOS.getDisplayName() );
    }

    /**
     * Built-in aliases are registered before the property entries, so a property alias listed
     * under another arch overwrites the built-in alias-to-arch entry, while the alias also stays
     * in the old arch's alias set.
     */
    void initOsArch(Set<String> osArchSet,Map<String,Set<String>> archAliassetMap,Map<String,String> alias2archMap) {
        osArchSet.add( CpuArch.X64.getCanonicalName() );
        osArchSet.add( CpuArch.X86.getCanonicalName() );
        osArchSet.add( CpuArch.ARM64.getCanonicalName() );
        osArchSet.add( CpuArch.ARM32.getCanonicalName() );
        osArchSet.add( CpuArch.PPC64LE.getCanonicalName() );
        osArchSet.add( CpuArch.RISCV64.getCanonicalName() );
        osArchSet.add( CpuArch.LOONGARCH64.getCanonicalName() );

        map( archAliassetMap,alias2archMap,CpuArch.X64.getCanonicalName(),"x86_64","amd64" );
        map( archAliassetMap,alias2archMap,CpuArch.X86.getCanonicalName(),"x86","i386","i486","i586","i686" );
        map( archAliassetMap,alias2archMap,CpuArch.ARM64.getCanonicalName(),"aarch64","arm64" );
        map( archAliassetMap,alias2archMap,CpuArch.ARM32.getCanonicalName(),"arm","armv6","armv7","armv7l" );
        map( archAliassetMap,alias2archMap,CpuArch.PPC64LE.getCanonicalName(),"ppc64le","powerpc64le" );
        map( archAliassetMap,alias2archMap,CpuArch.RISCV64.getCanonicalName(),"riscv64" );
        map( archAliassetMap,alias2archMap,CpuArch.LOONGARCH64.getCanonicalName(),"loongarch64" );

        // <CPU ARCH , 别名列表> 的配置
        String archConfig = System.getProperty( ALIAS_ARCH_CONFIG_KEY );
        // A null or empty property adds nothing, leaving only the built-in entries.
        addArchConfig( archConfig,osArchSet,archAliassetMap,alias2archMap );
    }

    /**
     * 执行 ARCH（CPU架构）对应的别名的配置。格式如下：
     *     key=value
     *     key：arch标准名称
     *     value：别名，多个值之间用","或者";"隔开
     *     例如：
     *     x86_64=x86_64,amd64
     */
    void addArchConfig(String archConfig,Set<String> osArchSet,Map<String,Set<String>> archAliassetMap,Map<String,String> alias2archMap) {
        if( StringUtils.isNotEmpty( archConfig ) ) {
            try{
                Properties properties = new Properties();
                // Uses java.util.Properties syntax, one key=value pair per line.
                properties.load( new StringReader( archConfig ) );
                Set<Map.Entry<Object,Object>> entrySet = properties.entrySet();
                for( Map.Entry<Object,Object> entry : entrySet ) {
                    // Every key is added as a supported arch, even if it is not a built-in
                    // canonical name.
                    String key = entry.getKey().toString();
                    osArchSet.add( key );
                    String value = entry.getValue().toString();
                    // Pieces are not trimmed, so "a, b" registers the alias " b" with a leading
                    // space, which os.arch would not match.
                    String[] valueArray = value.split( ",|;" );
                    for( String tempAlias : valueArray ) {
                        map( archAliassetMap,alias2archMap,key,tempAlias );
                    }
                }
            }catch(Exception e) {
                // Entries added before the failure are kept; only the rest of the property is
                // skipped.
                LOGGER.error( "addArchConfig error,archConfig:{}", archConfig, e );
            }
        }
    }

    /**
     * 建立别名与ARCH、ARCH与别名的映射关系
     */
    void map( Map<String,Set<String>> archAliassetMap,Map<String,String> alias2archMap,String arch, String... aliases ) {
        // With no aliases the loop does not run, so the arch gets no entry in archAliassetMap at
        // all.
        for( String alias : aliases ) {
            //建立 ARCH与别名的映射关系
            Set<String> aliasSet = archAliassetMap.computeIfAbsent( arch,key -> new HashSet<>() );
            aliasSet.add( alias );
            //建立 别名与ARCH的映射关系
            alias2archMap.put( alias,arch );
        }
    }

    /**
     * 当前操作系统环境是否支持 async-profiler
     */
    public static boolean isAsyncProfilerAvailable() {
        // The cached OS flag is checked first, so the arch lookup only runs on a supported OS.
        return isSupportedOs && SINGLETON.isSupportedArch();
    }

    /**
     * 当前操作系统CPU架构是否支持 async-profiler
     */
    public boolean isSupportedArch() {
        String osArch = detectCpuArch();
        return SUPPORTED_ARCH_SET.contains( osArch );
    }

    /**
     * 检测并返回 CPU架构的标准名称。取得 os.arch 的别名，进而将其转为标准名称
     * @return CPU架构的标准名称，未知名称返回 "unknown"
     */
    String detectCpuArch() {
        String osArch = getSystemOsArch();
        // The alias map turns the raw os.arch value into its canonical name; for example, "amd64"
        // yields the X64 canonical name.
        String alias = ALIAS_ARCH_MAP.get( osArch );
        return alias != null ? alias : STRING_UNKNOWN;
    }

    /**
     * 获取当前系统的os.arch属性
     */
    String getSystemOsArch() {
        return System.getProperty("os.arch");
    }

    /**
     * 检测并返回操作系统type的标准名称
     * @return 操作系统type的标准名称，未知名称返回 "unknown"
     */
    String detectOsType() {
        String osName = getSystemOsName();
        if( osName == null ) {
            return STRING_UNKNOWN;
        }
        String name = osName.toLowerCase( Locale.ROOT );
        // Checks run in order: "linux" first, then "mac" or "darwin"; for example, "Mac OS X"
        // lowercases to "mac os x" and matches "mac".
        if( name.contains( "linux" ) ) {
            return OsType.LINUX.getDisplayName();
        }
        if( name.contains( "mac" ) || name.contains( "darwin" ) ) {
            return OsType.MACOS.getDisplayName();
        }
        if ( name.contains( "windows" ) ) {
            return OsType.WINDOWS.getDisplayName();
        }
        return STRING_UNKNOWN;
    }

    /**
     * 获取当前系统的os.name属性
     */
    String getSystemOsName() {
        return System.getProperty("os.name");
    }

    /**
     * 获取 arch与aliasset 的映射map
     */
    public static Map<String,Set<String>> getArchAliassetMap(){
        // Returns the live map reference; after a config change the field points to a new map, so
        // a caller holding the old reference keeps seeing the old data.
        return ARCH_ALIASSET_MAP;
    }

    /**
     * 单例
     */
    public static AsyncProfilerConfig getInstance() {
        return SINGLETON;
    }
}
