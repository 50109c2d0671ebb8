/*
 * Shows a migration notice dialog. Before binding, it writes a localized message into the text
 * area. After binding, it copies a bundled PNG into the temporary file cache and points the image
 * control at the resulting URL. Both buttons return a string to the parent, "OK" or "cancel", and
 * close the dialog.
 */
package kd.ai.aicc.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileNameUtils;

public class AiccRedirectPlugin extends AbstractFormPlugin implements ClickListener {

	private static Log logger = LogFactory.getLog(AiccRedirectPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button btnok = getView().getControl("btnok");
		btnok.addClickListener(this);
		Button btnCancel = getView().getControl("btncancel");
		btnCancel.addClickListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		//文本赋值
		String text= ResManager.loadKDString("AI能力中心已经迁移至Agent平台-配置中心-模型配置模块，\n请前往该模块使用。"
				, "AiccRedirectPlugin_2", "ai-aicc-plugin");
		this.getModel().setValue("textareafield", text);
	}

	/*
	 * 加载迁移提示图片并显示
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String fullUrl = "";
		// The image is read from the classpath root. If it is absent, the stream is null, fullUrl
		// stays empty, and the image control keeps its design-time content.
		try (InputStream stream = AiccRedirectPlugin.class.getResourceAsStream("/pics/migrate1x.png")) {
			if (stream != null) {
				//保存临时文件
				String fullFileName = String.format("%s.%s", "migrate1x_" + System.currentTimeMillis() , "png");
				TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
				// 600 is the expiry passed to the temporary file cache, so the returned URL stays
				// usable only for a limited time.
				fullUrl = tfc.saveAsUrl(fullFileName, stream, 600);
			}
		} catch (IOException ex) {
			// A failure while reading or closing the stream is logged, and the image is left
			// unset.
			logger.error("资源文件不存在", ex);
		}
		Image image = getView().getControl("imageap");
		if(StringUtils.isNotEmpty(fullUrl))
			image.setUrl(fullUrl);
	}

	/** 保存图片文件
	 */
	private static String saveImageFile(String fileName, InputStream inputStream) {
		RequestContext context = RequestContext.get();
		String tenantId = context.getTenantId();
		String accountId = context.getAccountId();
		long pkid = DB.genLongId("aicc_service_template");
		String path = FileNameUtils.getImageAttFileName(tenantId, accountId, "aicc_service_template", pkid, fileName);
		FileService imageFileService = FileServiceFactory.getImageFileService();
		FileItem item = new FileItem(fileName, path, inputStream);
		return imageFileService.upload(item);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The cast assumes only Control instances were registered as listeners, which holds for
		// the two buttons added in registerListener.
		Control control = (Control) evt.getSource();
		switch (control.getKey()) {
			case "btnok":
				getView().returnDataToParent("OK");
				break;
			case "btncancel":
				getView().returnDataToParent("cancel");
				break;
			default:
				break;
		}
		// The dialog closes on any click source, including keys that match neither case and so
		// return nothing.
		getView().close();
	}
}
