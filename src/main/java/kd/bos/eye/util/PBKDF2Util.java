/*
 * Hashes and checks passwords with PBKDF2 and builds the stored string format. createDbPassword
 * writes "PBK", the iteration count, the _SHA256_ tag, a 32-character hex salt and a 128-character
 * hex hash. authenticate splits such a string apart with getPbkdf2Iterations, isNewAlgorithm and
 * splitDbPassword, then recomputes the hash and compares. The iteration count comes from the
 * stored string, or else from the monitor.pbkdf2.iterations property, or else 10000. Values
 * without the tag are checked with HMAC-SHA1.
 */
package kd.bos.eye.util;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import kd.bos.util.StringUtils;

/**
 * PBKDF2Util - PBKDF2 password hashing<br>
 * <hr>
 */
public class PBKDF2Util {
	/**
	 * 系统早期版本加密算法
	 */
	public static final String PBKDF2_ALGORITHM_OLD = "PBKDF2WithHmacSHA1";
	/**
	 * 算法 新版本系统使用的加密算法 
	 */
	public static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256";
	/**
	 * 指示用户密码使用新加密算法的标识
	 */
	public static final String PBKDF2_ALGORITHM_SHA256_TAG = "_SHA256_";
	/**
	 * 用户密码使用PBK加密算法的标识
	 */
	public static final String PBKDF2_PRE = "PBK";
	
	/**
	 * splitDbPassword strips this suffix before it looks for the hash part.
	 */
	public static final String NEW_USER_SUFFIX = "_NEW";

	/**
	 * 盐的大小，单位：byte
	 */
	public static final int SALT_BYTE_SIZE = 16;
	/**
	 * 哈希长度大小，单位：bit
	 */
	public static final int HASH_BIT_SIZE = 512;
	/**
	 * 默认哈希循环次数
	 */
	public static final int PBKDF2_ITERATIONS = 10000;

	/**
	 * 认证，校验密码,兼容新老2种加密算法
	 * @param attemptedPassword 待校验密码
	 * @param encryptedPassword 用户密码哈希摘要（或旧版本哈希摘要）
	 * @param salt 用户盐
	 * @return
	 */
	public static boolean authenticate(String attemptedPassword, String encryptedPassword, String salt) {
		//从用户加密后的密码中获取哈希循环次数
		String iteration = getPbkdf2Iterations(encryptedPassword);
		// Digits taken from the stored prefix win, so for "PBK10000_SHA256_..." the count is
		// "10000". The property, then 10000, covers stored values that have no digits.
		if (iteration == null || iteration.trim().length() == 0) {
			iteration = System.getProperty("monitor.pbkdf2.iterations", "10000");	
		}
		String originalPwd = PBKDF2Util.splitDbPassword(encryptedPassword);			
		// Without the _SHA256_ tag the stored value is treated as an HMAC-SHA1 hash.
		String alg = PBKDF2_ALGORITHM_OLD;
		//1.新版本密码加密算法
		if (PBKDF2Util.isNewAlgorithm(encryptedPassword)) {
			alg = PBKDF2_ALGORITHM;
		}
		//获取待校验密码明文的加密字符串摘要
		String encryptedAttemptedPassword = getEncryptedPassword(attemptedPassword, salt, iteration, alg);
		//原始密码摘要与待校验密码摘要相同，返回成功
		if (encryptedAttemptedPassword.equals(originalPwd)) {
			// First try: the salt comes from the caller, and the stored part holds only the hash.
			return true;
		} else {
			//2.兼容旧版本密码加密算法的密码校验(取前32位字符为salt)
			String originalSalt = originalPwd.substring(0, 32);
			// Second try, for values that hold salt and hash together. The first 32 characters
			// serve as the salt and are put back in front, so salt s and hash h match when s +
			// hash(attempt, s) equals s + h. The stored part must be at least 32 characters long,
			// or substring throws.
			encryptedAttemptedPassword = originalSalt + getEncryptedPassword(attemptedPassword, originalSalt, iteration, alg);
			return encryptedAttemptedPassword.equals(originalPwd);
		}		
	}
	
	/**
	 * PBKDF2算法加密密码字符串
	 * 
	 * @param password 要加密的密码
	 * @param salt 加密的盐值字符串
	 * @return
	 */
	public static String getEncryptedPassword(String password, String salt) {
		try {
			String iterationsConfig = System.getProperty("monitor.pbkdf2.iterations");//重新获取一下值
			// Always hashes with HMAC-SHA256, since only the count can be configured. A
			// non-numeric property makes parseInt fail, and that error is rethrown unchecked.
			int iterations = StringUtils.isEmpty(iterationsConfig) ? PBKDF2_ITERATIONS : Integer.parseInt(iterationsConfig);
			// The salt's string bytes are used as they are, not decoded from hex. 512 bits gives
			// 64 bytes, which toHex renders as 128 characters.
			KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), iterations, HASH_BIT_SIZE);
			SecretKeyFactory factory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM);
			return toHex(factory.generateSecret(spec).getEncoded());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * PBKDF2算法加密密码字符串
	 * 
	 * @param password 要加密的密码
	 * @param salt 加密的盐值字符串
	 * @param iterations 哈希迭代次数
	 * @param algorithm 哈希算法
	 * @return
	 */
	public static String getEncryptedPassword(String password, String salt, String iterations, String algorithm) {
		try {
			String iterationsConfig = System.getProperty("monitor.pbkdf2.iterations");
			//默认配置-1万次哈希
			int iteration = StringUtils.isEmpty(iterationsConfig) ? PBKDF2_ITERATIONS : Integer.parseInt(iterationsConfig);
			//如果指定哈希次数，以指定的为准
			iteration = StringUtils.isEmpty(iterations) ? iteration : Integer.parseInt(iterations);
			KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), iteration, HASH_BIT_SIZE);
			SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
			return toHex(factory.generateSecret(spec).getEncoded());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 生成用户盐
	 * @return
	 */
	public static String generateSalt() {
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[SALT_BYTE_SIZE];
		random.nextBytes(salt);
		// 16 random bytes become 32 hex characters, the length authenticate later cuts off as the
		// salt.
		return toHex(salt);
	}
	
	/**
	 * 创建采用PBKDF2加密算法的数据值<br>
	 * 生成考虑PBK标识、循环次数、盐、加密的密码
	 * 
	 * @param password 明文
	 * @return 采用PBKDF2加密算法的数据值
	 */
	public static String createDbPassword(String password) {
		String iterationsConfig = System.getProperty("monitor.pbkdf2.iterations");
		String iteration = StringUtils.isEmpty(iterationsConfig) ? "10000": iterationsConfig;
		try {
			//生成盐
			String salt = generateSalt();
			//PBK标识、循环次数、加密算法、盐、哈希的密码
			StringBuilder sb = new StringBuilder(PBKDF2_PRE);		
			// With the default count the result is "PBK10000_SHA256_" followed by 32 salt
			// characters and 128 hash characters, 176 in all.
			sb.append(iteration).append(PBKDF2_ALGORITHM_SHA256_TAG).append(salt)
			.append(getEncryptedPassword(password, salt));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 判断是否是PBK开头
	 * @param dbPassword 存到DB里的密码，可能是PBKDF2加密方式加密的
	 * @return
	 */
	public static boolean isEncryptByPbkdf2(String dbPassword) {
		if (!StringUtils.isBlank(dbPassword)) {
			// Only the "PBK" prefix is checked, not the rest of the format.
			return dbPassword.startsWith(PBKDF2_PRE);
		}
		return false;
	}

	/**
	 * 通过_SHA256_标识判断是否为新加密算法
	 * @param dbPassword 存到DB里的密码，可能是PBKDF2加密方式加密的
	 * @return 返回是否为新算法
	 */
	public static boolean isNewAlgorithm(String dbPassword) {
		if (StringUtils.isNotEmpty(dbPassword)) {
			// A substring test, so the tag may appear anywhere in the value.
			return dbPassword.contains(PBKDF2_ALGORITHM_SHA256_TAG);
		}
		return false;
	}

	/**
	 * 去掉_NEW后缀后，取最后一个"_"之后的部分
	 * @param dbPassword 存到DB里的密码
	 * @return 经过处理返回最后加密后的密码
	 */
	public static String splitDbPassword(String dbPassword) {
		// _NEW must be stripped first, or the last '_' would be the suffix's own and the result
		// would be "NEW". "PBK10000_SHA256_<salt><hash>_NEW" gives "<salt><hash>".
		if (dbPassword.endsWith(NEW_USER_SUFFIX)) {
			dbPassword = dbPassword.substring(0, dbPassword.length() - NEW_USER_SUFFIX.length());
		}
		String password = dbPassword;
		//含有"_"时取最后一个"_"之后的部分
		if (dbPassword.contains("_")) {
			// A value with no underscore is returned whole.
			password = dbPassword.substring(dbPassword.lastIndexOf("_") + 1);
		}
		return password;
	}
	
	/**
	 * 从密码串第一个"_"之前的部分中提取数字作为哈希迭代次数
	 * @param dbPassword
	 * @return 哈希迭代次数，没有数字时为空串
	 */
	public static String getPbkdf2Iterations(String dbPassword) {
		// Only the text before the first underscore is searched: "PBK10000_SHA256_..." gives
		// "10000", and "PBK_..." gives "".
		String[] arrays = dbPassword.split("_");
		String pattern = "[^0-9]";
		Pattern p = Pattern.compile(pattern);
		Matcher matcher = p.matcher(arrays[0]);
		return matcher.replaceAll("").trim();
	}
	
	/******************* HELPER METHODS *******************/
	
	private static byte[] fromHex(String hex) {
		byte[] binary = new byte[hex.length() / 2];
		for (int i = 0; i < binary.length; i++) {
			binary[i] = (byte) Integer.parseInt(
					hex.substring(2 * i, 2 * i + 2), 16);
		}
		return binary;
	}

	private static String toHex(byte[] array){
		// Sign 1 makes the bytes read as a positive number. toString(16) drops leading zeros, and
		// the padding below puts them back.
		BigInteger bi = new BigInteger(1, array);
		String hex = bi.toString(16);
		int paddingLength = (array.length * 2) - hex.length();
		if (paddingLength > 0) {
			// For bytes 00 0f the number prints as "f". The padding of 4 - 1 = 3 formats 0 with
			// "%03d" as "000", so the result is "000f".
			return String.format("%0" + paddingLength + "d", 0) + hex;

		}else{
			return hex;
		}
	}
}
