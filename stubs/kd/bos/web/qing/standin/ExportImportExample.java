// Example of QingExportImportApi, doing the host's part: it registers the analysis service
// stand-in (data file: setting qing.data) and signs in as WebHost does, then
//   list <page> <size> [themeID=..] [themeName=..] [themeType=..]   prints one page of themes
//   export <file> <themeID>...                                      writes the chosen themes to file
//   import <file>                                                   imports file, then lists themes
package kd.bos.web.qing.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.web.qing.api.QingExportImportApi;

public class ExportImportExample {
	public static void main(String[] args) throws Exception {
		WebHost.register(new QingService(new File(System.getProperty("qing.data", "stubs/sample-data.json"))));
		WebHost.signIn("example");
		String userId = RequestContext.get().getUserId();
		QingExportImportApi api = new QingExportImportApi();
		if ("list".equals(args[0])) {
			Map<String, String> filters = new HashMap<>();
			for (String filter : Arrays.copyOfRange(args, 3, args.length)) {
				filters.put(filter.substring(0, filter.indexOf('=')), filter.substring(filter.indexOf('=') + 1));
			}
			System.out.println(JSON.toJSONString(api.loadSubject(userId, Integer.parseInt(args[1]), Integer.parseInt(args[2]), filters)));
		} else if ("export".equals(args[0])) {
			try (OutputStream out = new FileOutputStream(args[1])) {
				api.exportSubject(userId, Arrays.asList(Arrays.copyOfRange(args, 2, args.length)), out);
			}
			System.out.println("Exported " + (args.length - 2) + " theme(s) to " + args[1]);
		} else if ("import".equals(args[0])) {
			try (InputStream in = new FileInputStream(args[1])) {
				api.importSubject(userId, in);
			}
			System.out.println(JSON.toJSONString(api.loadSubject(userId, 1, 100, new HashMap<String, String>())));
		}
	}
}
