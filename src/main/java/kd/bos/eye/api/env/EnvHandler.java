/*
 * Reports the running JVM's major version as {"v": n} inside a success ApiResponse.
 */
package kd.bos.eye.api.env;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

public class EnvHandler extends AbstractHttpHandler {

    @Override
    public void handle0(HttpExchange exchange) throws IOException
    {

        String jvmVersion = System.getProperty("java.version");//获取JVM版本号
        int versionNumber;

        // The old scheme takes the digit after "1.", so "1.8.0_292" gives 8; newer strings give
        // their first part, so "17.0.2" gives 17 and "11" gives 11.
        if (jvmVersion.startsWith("1.")) {
            versionNumber = Integer.parseInt(jvmVersion.substring(2, 3));
        } else {
            String[] parts = jvmVersion.split("\\."); // 使用.分割得到版本号各部分
            // 由于可能的小版本信息（如10.0.2），只取主版本号
            versionNumber = Integer.parseInt(parts[0]);// 取第一个部分并解析为数字，
        }

        // A version that does not parse makes parseInt throw before any reply is built here.
        Map<String,Object> result=new HashMap<>();
        result.put("v",versionNumber);

        ApiResponse<Object> response=new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(result);


        //写回请求
        writeJson(JSONUtils.toString(response), exchange);
    }
}
