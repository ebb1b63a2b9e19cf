/*
 * Bridges theme listing, export and import to a remote service and converts its replies. Each
 * public method calls the "QingService" dispatch under the "qing" app by method name and passes
 * the returned UTF-8 JSON bytes to handleRPCResponse, which throws when an errorCode key is
 * present and otherwise yields the "data" value. Export treats that value as a server file name
 * and streams the file into the caller's output. Import first uploads the caller's input in pieces
 * to get a file name, then asks the service to import that file.
 */
package kd.bos.web.qing.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.qing.common.framework.web.ServerFileAccesser;
import com.kingdee.bos.qing.filesystem.manager.model.QingTempFileType;
import com.kingdee.bos.qing.util.JsonUtil;
import com.kingdee.bos.qing.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

import kd.bos.mservice.qingshared.common.context.QingIntegratedContext;
import kd.bos.servicehelper.DispatchServiceHelper;

public class QingExportImportApi {
    private static final String APP_ID = "qing";
    private static final String QING_SERVICE = "QingService";

    private static final String JSON_DATA = "data";
    private static final String JSON_ERROR_CODE = "errorCode";
    private static final String JSON_ERROR_MESSAGE = "errorMessage";
    private static final String JSON_ERROR_STACK = "errorStackMessage";

    /**
     * Only themeID, themeName and themeType are copied from queryParams, so any other key is
     * dropped and a missing one is sent as null. The reply's data must be an object whose
     * themeList is an array; any other shape throws, and the exception is logged and rethrown.
     */
    public Map<String, Object> loadSubject(String userId, int page, int size, Map<String, String> queryParams) throws Exception {
        try {
            Map<String, String> filterQueryParams = new HashMap<>(3);
            filterQueryParams.put("themeID", queryParams.get("themeID"));
            filterQueryParams.put("themeName", queryParams.get("themeName"));
            filterQueryParams.put("themeType", queryParams.get("themeType"));

            // Page and size are passed through unchecked.
            byte[] response = (byte[]) DispatchServiceHelper.invokeBOSService(APP_ID, QING_SERVICE, "loadSubject", new Object[] { userId, page, size, filterQueryParams });

            Object data = handleRPCResponse(response);
            List<Map<String, String>> themeInfos = new ArrayList<>();
            Object themeListObj = ((JSONObject)data).get("themeList");
            for (Object jsonObject : (JSONArray)themeListObj) {
                Map<String, String> itemFieldMap = new HashMap<>(3);
              itemFieldMap.put("themeID", ((JSONObject)jsonObject).getString("themeID"));
              itemFieldMap.put("themeType", ((JSONObject)jsonObject).getString("themeType"));
              itemFieldMap.put("themeName", ((JSONObject)jsonObject).getString("themeName"));
              themeInfos.add(itemFieldMap);
            }
            Map<String, Object> result = new HashMap<>(4);
            result.put("page", ((JSONObject)data).get("page"));
            result.put("size", ((JSONObject)data).get("size"));
            result.put("total", ((JSONObject)data).get("total"));
            result.put("themeList", themeInfos);
            return result;
        } catch (Exception e) {
            LogUtil.error("QingExportImport fetchTheme exception: " + e.getMessage());
            throw e;
        }
    }

    public void exportSubject(String userId, List<String> subjectIds, OutputStream os)
            throws Exception {
        try {
            byte[] response = (byte[])DispatchServiceHelper.invokeBOSService(APP_ID, QING_SERVICE, "exportSubject", new Object[] { userId, subjectIds });
            Object data = handleRPCResponse(response);
            // The service's data must be a string naming the exported file, or this cast throws.
            String fileName = (String)data;
            loadFile(fileName, os);
        } catch (Exception e) {
            // The label only tells IOException apart from other exceptions in the log; the caught
            // exception itself is rethrown.
            String exceptionType = e instanceof IOException ? "io" : "qing";
            LogUtil.error("QingExportImport exportTheme " + exceptionType + " exception: " + e.getMessage());
            throw e;
        }
    }

    public void importSubject(String userId, InputStream is)
            throws Exception {
        try {
            // The upload must finish first, because the service receives only the generated file
            // name.
            String fileName = uploadFile(is);

            byte[] response = (byte[])DispatchServiceHelper.invokeBOSService(APP_ID, QING_SERVICE, "importSubject", new Object[] { userId, fileName });
            // The reply's data is discarded; only the error check matters here.
            handleRPCResponse(response);
        }
        catch (Exception e)
        {
            String exceptionType = e instanceof IOException ? "io" : "qing";
            LogUtil.error("QingExportImport importTheme " + exceptionType + " exception: " + e.getMessage());
            throw e;
        }
    }
    /**
     * Any errorCode key, whatever its value, marks failure. The thrown message is errorMessage, or
     * errorStackMessage when that is absent.
     */
    private Object handleRPCResponse(byte[] response) throws Exception {
        String res = new String(response, StandardCharsets.UTF_8);
        Map jsonMap = (Map)JsonUtil.decodeFromString(res, Map.class);
        if (jsonMap.containsKey(JSON_ERROR_CODE)) {
            LogUtil.error("QingExportImport handleRPCResponse error: " + jsonMap.get(JSON_ERROR_MESSAGE));
            LogUtil.error("QingExportImport handleRPCResponse error stack: " + jsonMap.get(JSON_ERROR_STACK));

            throw new Exception(jsonMap.get(JSON_ERROR_MESSAGE) != null ? (String)jsonMap.get(JSON_ERROR_MESSAGE) : (String)jsonMap.get(JSON_ERROR_STACK));
        }

        // On success the whole reply text is logged.
        LogUtil.info("QingExportImport handleRPCResponse data: " + res);
        return jsonMap.get(JSON_DATA);
    }
    private void loadFile(String fileName, OutputStream os) throws IOException {
        // The name is looked up among export temp files.
        ServerFileAccesser.loadFile(new QingIntegratedContext(), APP_ID, fileName, QingTempFileType.EXPORT, os);
    }

    private String uploadFile(InputStream is) throws IOException {
        try {
            // The random key ties every piece and the combine call to one upload.
            String fileNameKey = UUID.randomUUID().toString();
            // The stream is read to its end, and available counts the bytes uploaded.
            int available = 0;
            byte[] result = null;
            int index = 0;
            byte[] buffer = new byte[1048576];
            // Upload in pieces of 1 MB, the last one shorter; a non-null piece result ends the upload without combining
            for (int i; (i = IOUtils.read(is, buffer)) > 0; available += i) {
                index++;
                // Indexes start at 1 and copyOf trims each piece to its read length. A 2.5 MB
                // stream sends pieces of 1048576, 1048576 and 524288 bytes with indexes 1, 2 and
                // 3.
                result = ServerFileAccesser.uploadPiece(new QingIntegratedContext(), APP_ID, fileNameKey, Arrays.copyOf(buffer, i), index);


                if (result != null) {
                    // Setting -1 skips the combine step so that this piece's own reply is decoded.
                    available = -1;
                    break;
                }
            }
            if (available > 0) {
                // Index carries the piece count, 3 in the example above.
                result = ServerFileAccesser.combineUpload(new QingIntegratedContext(), APP_ID, fileNameKey, index);
            }
            // With an empty stream no piece is read and result stays null, so decoding fails and
            // surfaces below as an IOException.
            return (String)handleRPCResponse(result);
        } catch (Exception e) {
            // Every failure, service errors included, leaves as an IOException with the cause
            // attached.
            throw new IOException(e);
        }
    }
}
