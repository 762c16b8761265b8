/*
 * Renders an HTML page listing the dynamic modules and handles posted reload, add, remove and
 * jar-upload operations on them. listModule writes the table; each mutating handler stores its
 * outcome in the session attribute "hintMsg" and redirects back to listModule, which prints that
 * message once and removes it. Every mutation is refused while onlyView is true (the default) or
 * when the posted token does not match editToken; uploads also need allowUploadMod. The
 * DynamicModuleMgr and UriDispatcher parameters are supplied by the dispatcher that scans this
 * class.
 */
package com.syvalor.web.processor.mgr;

import com.syvalor.util.CommonUtil;
import com.syvalor.util.loader.CfgDynamicModuleMgr;
import com.syvalor.util.loader.DynamicModule;
import com.syvalor.util.loader.DynamicModuleCfg;
import com.syvalor.util.loader.DynamicModuleMgr;
import com.syvalor.util.stream.StreamUtil;
import com.syvalor.web.MultipartRequest;
import com.syvalor.web.MultipartRequestUtil;
import com.syvalor.web.RequestFile;
import com.syvalor.web.annotation.CtrlBean;
import com.syvalor.web.annotation.PathVariable;
import com.syvalor.web.annotation.UriMapping;
import com.syvalor.web.processor.UriDispatcher;
import com.syvalor.web.processor.UriDynModule;
import com.syvalor.web.view.Render;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 动态模块的查看、重载、添加、移除及模块文件上传管理
 */
@CtrlBean
public class UriDynModSetMgrAction {
    /**
     * Upload forms and uploadModFile work only when this is true and onlyView is false.
     */
    private boolean allowUploadMod = false;
    // 仅用于显示
    private boolean onlyView = true;
    // 通过此密码可以具备修改权限
    private String editToken = "";

    /**
     * 验证修改密码
     * @param pwdInReq
     * @return
     */
    private boolean chkPwd(String pwdInReq) {
        // A null or empty editToken refuses every token, so editing stays disabled until one is
        // set; with editToken "abc", only a request token equal to "abc" passes.
        if (editToken != null && !"".equals(editToken)) {
            return editToken.equals(pwdInReq);
        }
        return false;
    }

    /**
     * 生成list 模块的 html
     * @param writer
     * @param request
     * @param dynModMgr
     * @param uriDisp
     * @throws IOException
     */
    private void getListModuleHtml(Writer writer, HttpServletRequest request,
                                   DynamicModuleMgr dynModMgr, UriDispatcher uriDisp) throws IOException {
        // Configured names are collected first; each one that matches a loaded module is removed
        // as its row is written. What remains lists modules that are configured but not loaded.
        List<DynamicModule> modList = dynModMgr.getModList();
        Set<String> cfgNameSet = new HashSet<>();
        if (dynModMgr instanceof  CfgDynamicModuleMgr) {
            String[] modCfgArr = ((CfgDynamicModuleMgr)dynModMgr).getModuleNames();
            for(String cfg : modCfgArr) {
                cfgNameSet.add(cfg);
            }
        }
        // 表单提交地址的前缀
        String preUri = new StringBuilder(String.valueOf(request.getContextPath())).append(uriDisp.getUriPrefix()).toString();

        writer.append("<html><head><title>UriDynModSetMgr</title>");
        writer.append("<style type=\"text/css\">table,th,td{border: 1px solid black;border-collapse:collapse;}</style>");
        writer.append("</head>\r\n<body>");
        writer.append("<p>Available Modules[").append(String.valueOf(modList.size())).append("]:</p>\r\n");
        // 展示提示消息
        HttpSession hs = request.getSession(false);
        String hintMsg = (String)(hs != null ? hs.getAttribute("hintMsg") : null);
        if (hintMsg != null) {
            // Removed before printing so that a page refresh does not show the same message again.
            hs.removeAttribute("hintMsg");
            writer.append("<p>").append(String.valueOf(hintMsg)).append("</p>\r\n");
        }
        writer.append("<table border=1><tr><td>NAME</td><td>Class</td><td>PrefixUri</td><td>Classpath</td><td>startTime</td><td>Action</td></tr>\r\n");
        for(DynamicModule mod : modList) {
            writer.append("<tr>");
            String modName = mod.getModuleName();
            writer.append("<td>").append(modName);
            // A loaded module that also has a config entry is marked and dropped from the set, so
            // the second loop skips it.
            if (cfgNameSet.contains(modName)) {
                // 移除此配置对象
                cfgNameSet.remove(modName);
                writer.append(" [configed]");
            }
            writer.append("</td>");

            writer.append("<td>").append(mod.getClass().getSimpleName()).append("</td>");
            // Only UriDynModule exposes dispatchers; each one is shown as a link to its own prefix
            // under the context path.
            if (mod instanceof UriDynModule) {
                UriDispatcher[] dispatcherArr = ((UriDynModule)mod).getUriDispatcherArr();
                writer.append("<td>");
                for(UriDispatcher ud : dispatcherArr) {
                    writer.append("<a href=\"").append(request.getContextPath()).append(ud.getUriPrefix()).append("\">");
                    writer.append(ud.getUriPrefix()).append("</a> ").append(ud.getClass().getSimpleName()).append("<br>");
                }
                writer.append("</td>");
            } else {
                writer.append("<td></td>");
            }
            writer.append("<td>");
            this.buildClassPathsDesc(mod.getModCfg().getClassPaths(), writer);
            writer.append("</td>");

            writer.append("<td>").append(CommonUtil.getDateTimeString(mod.getStartTime(), true)).append("</td>");
            // The Reload form posts to preUri + "/reloadModule/" + name with a token field, which
            // reloadModule checks through chkPwd.
            if (! onlyView) {
                writer.append("<td><form method=\"post\" action=\"").append(preUri).append("/reloadModule/").append(mod.getModuleName()).append("\">")
                        .append("OperToken<input type=\"text\" name=\"token\" size=\"4\" value=\"\">")
                        .append("<br><input type=\"submit\" value=\"Reload\">")
                        .append("</form></td>");
            }
            writer.append("</tr>\r\n");
            // 用于管理模块中类文件的上传处理
            if ((! onlyView) && this.allowUploadMod) {
                this.buildUploadMod(mod.getModCfg(), preUri, writer);
            }
        }

        // 遍历cfgNameSet
        for(String modName : cfgNameSet) {
            writer.append("<tr>");
            writer.append("<td>").append(modName).append(" [configed]</td>");
            writer.append("<td></td><td></td><td></td><td></td>");
            if (! onlyView) {
                // 需要有动态加入此服务
                writer.append("<td><form method=\"post\" action=\"").append(preUri).append("/reloadModule/").append(modName).append("\">")
                        .append("OperToken<input type=\"text\" name=\"token\" size=\"4\" value=\"\">")
                        .append("<br><input type=\"submit\" value=\"Reload\">")
                        .append("</form></td>");
            }
            writer.append("</tr>\r\n");

            // 用于管理模块中类文件的上传处理
            if ((! onlyView) && this.allowUploadMod) {
                // The cast holds here because cfgNameSet can only be non-empty when dynModMgr is a
                // CfgDynamicModuleMgr.
                DynamicModuleCfg modCfg = ((CfgDynamicModuleMgr) dynModMgr).getDynamicModuleCfg(modName);
                this.buildUploadMod(modCfg, preUri, writer);
            }
        }
        writer.append("</table></body></html>\r\n");
    }

    /**
     * Writes one multipart form per file: classpath entry. The file input is named after the jar's
     * file name and the hidden modFile field carries that same name, which lets uploadModFile find
     * the uploaded part. Entries with other protocols get no form.
     */
    private void buildUploadMod(DynamicModuleCfg modCfg, String actionPreUri, Writer writer) throws IOException {
        URL[] classPaths = modCfg.getClassPaths();
        // No row at all when the config has no class paths.
        if (classPaths == null || classPaths.length < 1) {
            return;
        }
        writer.append("<tr><td colspan='8'>");
        for(URL url : classPaths) {
            if (url.getProtocol().equals("file")) {
                writer.append("<form enctype=\"multipart/form-data\" action=\"")
                    .append(actionPreUri).append("/uploadModFile").append("\" method=\"post\">\r\n");
                writer.append("<input type=\"hidden\" name=\"modName\" value=\"")
                        .append(modCfg.getModuleName()).append("\">");
                File f = new File(url.getPath());
                writer.append("<input type=\"hidden\" name=\"modFile\" value=\"").append(f.getName()).append("\">");
                writer.append("ModFile(").append(f.getName()).append(")<input type=\"file\" accept=\".jar\" name=\"").append(f.getName()).append("\">");
                writer.append("OperToken<input type=\"text\" name=\"token\" size=\"4\" value=\"\">");
                writer.append("<input type=\"submit\" value=\"上传\">");
                writer.append("</form>\r\n");
            }
        }
        writer.append("</td></tr>\r\n");
    }

    /**
     * 输出类路径的描述信息(大小或目录、修改时间)
     * @param urls
     * @param writer
     */
    private void buildClassPathsDesc(URL[] urls, Writer writer) throws IOException {
        // For file URLs, writes "Dir" or the size in bytes plus the last-modified time, or "[not
        // exists]" for a missing file; other protocols show only the URL.
        if (urls == null) {
            return;
        }
        for (URL url : urls) {
            if (url.getProtocol().equals("file")) {
                File f = new File(url.getPath());
                if (f.exists()) {
                    writer.append(url.toString()).append("<br>[").append(f.isDirectory() ? "Dir" : String.valueOf(f.length())).append("]")
                            .append("[").append(CommonUtil.getDateTimeString(f.lastModified(), false)).append("]");
                } else {
                    writer.append(url.toString()).append("<br>[not exists]");
                }
            } else {
                writer.append(url.toString());
            }
            writer.append("\r\n<br>");
        }
    }

    /**
     * getSession() creates a session when needed so the message survives the redirect to
     * listModule.
     */
    private void setHintMsg(HttpServletRequest request, String hintMsg) {
        request.getSession().setAttribute("hintMsg", hintMsg);
    }

    /**
     * 上传更改模块文件处理
     * @param request
     * @param response
     * @param dynModMgr
     * @param uriDisp
     * @return
     * @throws IOException
     */
    @UriMapping(name="上传模块文件", value="/uploadModFile")
    public Object uploadModFile(HttpServletRequest request,
                                HttpServletResponse response,
                                DynamicModuleMgr dynModMgr,
                                UriDispatcher uriDisp) throws IOException {
        // The same gate that hides the upload forms; a direct post is refused and the reason goes
        // into the hint.
        if (this.onlyView || (! this.allowUploadMod)) {
            this.setHintMsg(request, new StringBuilder("onlyView:").append(this.onlyView).append(";allowUploadMod:").append(this.allowUploadMod).toString());
        } else {
            // 接收更改上传模块文件
            // 以modFile为准，可以更改替换上传文件，复制覆盖目标路径的文件
            try {
                // Uploads are limited to 10 * 1024 * 1024 = 10485760 bytes (10 MiB).
                MultipartRequest mr = (MultipartRequest)MultipartRequestUtil.wrapRequest(request,10 * 1024 * 1024);
                // 期望 modName modFile 来对应对 classpath文件的更改覆盖操作
                String modName = mr.getParameter("modName");
                String modFile = mr.getParameter("modFile");

                // 通过modFile获取文件内容
                RequestFile rf = mr.getParameterFile(modFile);
                // The token is checked only after parsing, because it arrives inside the multipart
                // body.
                if (! chkPwd(mr.getParameter("token"))) {
                    this.setHintMsg(request, "this operation is forbidden");
                } else if (rf.getSize() > 0 && "jar".equalsIgnoreCase(rf.getFileExt())) {
                    // 有内容
                    // 通过modName从动态模块中获取类路径
                    DynamicModuleCfg modCfg = null;
                    // A CfgDynamicModuleMgr is asked for the config first, so jars of configured
                    // but unloaded modules can also be replaced; other managers only know loaded
                    // modules.
                    if (dynModMgr instanceof CfgDynamicModuleMgr) {
                        modCfg = ((CfgDynamicModuleMgr)dynModMgr).getDynamicModuleCfg(modName);
                    } else if (dynModMgr.getDynamicModule(modName) != null) {
                        modCfg = dynModMgr.getDynamicModule(modName).getModCfg();
                    }
                    URL[] classPaths = modCfg.getClassPaths();
                    if (classPaths == null || classPaths.length < 1) {
                        this.setHintMsg(request, new StringBuilder("not found mod[").append(modName).append("] classpath file!").toString());
                    } else {
                        boolean ok = false;
                        for(URL url : classPaths) {
                            if (url.getProtocol().equals("file")) {
                                String path = url.getPath();
                                // The first file: class path whose path ends with modFile is
                                // overwritten, and the loop stops there; for example,
                                // "/opt/mods/a.jar" matches modFile "a.jar".
                                if (path.endsWith(modFile)) {
                                    File f = new File(path);
                                    InputStream is = rf.getInputStream();
                                    try {
                                        StreamUtil.inputStreamMoveFile(is, f);
                                        ok = true;
                                    } finally {
                                        // Closed in finally so the upload stream is released even
                                        // when the move throws.
                                        is.close();
                                    }
                                    break;
                                }
                            }
                        }
                        if (! ok) {
                            this.setHintMsg(request, new StringBuilder("not found mod file[").append(modFile).append("]!").toString());
                        } else {
                            this.setHintMsg(request, new StringBuilder("upload mod file[").append(modFile).append("] ok!").toString());
                        }
                    }
                } else {
                    this.setHintMsg(request, new StringBuilder("upload file [").append(modFile).append("] must has content[").append(rf.getSize()).append("] " +
                            "and it must be jar execute file[").append(rf.getFileName()).append("],skip it!").toString());
                }
            } catch (Exception e) {
                this.setHintMsg(request, new StringBuilder("uploadModFile error:").append(e.toString()).toString());
            }
        }

        // 处理完成后,跳转返回
        String uri = new StringBuilder(String.valueOf(request.getContextPath())).append(uriDisp.getUriPrefix()).append("/listModule").toString();
        response.sendRedirect(uri);
        // The response has already been handled here by the redirect.
        return Render.OUTTORESP_SKIP;
    }

    /**
     * 列出所有的服务的状态信息
     * @param request
     * @param response
     * @param dynModMgr
     * @param uriDisp
     * @return
     * @throws IOException
     */
    @UriMapping(name="列出服务", value="/listModule")
    public Object listModule(HttpServletRequest request,
                             HttpServletResponse response,
                             DynamicModuleMgr dynModMgr,
                             UriDispatcher uriDisp) throws IOException {
        // The content type is set before getWriter so that the writer uses UTF-8.
        response.setContentType("text/html; charset=utf-8");
        Writer writer = response.getWriter();
        this.getListModuleHtml(writer, request, dynModMgr, uriDisp);
        return Render.OUTTORESP_SKIP;
    }

    /**
     * 重新载入服务
     * @param request
     * @param response
     * @param dynModMgr
     * @param uriDisp
     * @param modName
     * @return
     * @throws IOException
     */
    @UriMapping(name="重新载入服务", value="/reloadModule/{modName}")
    public Object reloadModule(HttpServletRequest request,
                               HttpServletResponse response,
                               DynamicModuleMgr dynModMgr,
                               UriDispatcher uriDisp,
                               @PathVariable("modName")String modName) throws IOException {
        if (this.onlyView) {
            this.setHintMsg(request, new StringBuilder("onlyView:").append(this.onlyView).toString());
        } else if (! this.chkPwd(request.getParameter("token")) ) {
            this.setHintMsg(request, "this operation is forbidden");
        } else {
            try {
                // Only failures leave a hint; a successful reload redirects without any message.
                dynModMgr.reloadDynamicModule(modName);
            } catch (Exception e) {
                this.setHintMsg(request, new StringBuilder("reloadModule[").append(modName).append("] error:").append(e.toString()).toString());
            }
        }

        // 处理完成后,跳转返回
        String uri = new StringBuilder(String.valueOf(request.getContextPath())).append(uriDisp.getUriPrefix()).append("/listModule").toString();
        response.sendRedirect(uri);
        return Render.OUTTORESP_SKIP;
    }
    /**
     * 移除服务
     * @param request
     * @param response
     * @param dynModMgr
     * @param uriDisp
     * @param modName
     * @return
     * @throws IOException
     */
    @UriMapping(name="移除服务", value="/removeModule/{modName}")
    public Object removeModule(HttpServletRequest request,
                             HttpServletResponse response,
                             DynamicModuleMgr dynModMgr,
                             UriDispatcher uriDisp,
                               @PathVariable("modName")String modName) throws IOException {
        if (this.onlyView) {
            this.setHintMsg(request, new StringBuilder("onlyView:").append(this.onlyView).toString());
        } else if (! this.chkPwd(request.getParameter("token")) ) {
            this.setHintMsg(request, "this operation is forbidden");
        } else {
            // No try block here, so an exception from removal is not turned into a hint and leaves
            // this method.
            dynModMgr.removeDynamicModule(modName);
        }

        // 处理完成后,跳转返回
        String uri = new StringBuilder(String.valueOf(request.getContextPath())).append(uriDisp.getUriPrefix()).append("/listModule").toString();
        response.sendRedirect(uri);
        return Render.OUTTORESP_SKIP;
    }

    /**
     * 添加服务
     * @param request
     * @param response
     * @param dynModMgr
     * @param uriDisp
     * @param modName
     * @return
     * @throws IOException
     */
    @UriMapping(name="添加服务", value="/addModule/{modName}")
    public Object addModule(HttpServletRequest request,
                               HttpServletResponse response,
                               DynamicModuleMgr dynModMgr,
                               UriDispatcher uriDisp,
                               @PathVariable("modName")String modName) throws IOException {
        if (this.onlyView) {
            this.setHintMsg(request, new StringBuilder("onlyView:").append(this.onlyView).toString());
        } else if (! this.chkPwd(request.getParameter("token")) ) {
            this.setHintMsg(request, "this operation is forbidden");
        } else {
            // 从配置中获取到对象
            if (dynModMgr instanceof CfgDynamicModuleMgr) {
                CfgDynamicModuleMgr cfgMgr = (CfgDynamicModuleMgr)dynModMgr;
                DynamicModuleCfg modCfg = cfgMgr.getDynamicModuleCfg(modName);
                if (modCfg != null) {
                    try {
                        // Builds the module from its config with the manager's logger, then
                        // registers it; any failure in either step is reported as a hint.
                        DynamicModule obj = modCfg.makeItAsDynamicModule(dynModMgr.getLogger(), true);
                        dynModMgr.addDynamicModule(obj);
                    } catch (Exception e) {
                        this.setHintMsg(request, new StringBuilder("addDynamicModule error:").append(e.toString()).toString());
                    }
                } else {
                    this.setHintMsg(request, new StringBuilder("not found module[").append(modName).append("] config").toString());
                }
            }
        }

        // 处理完成后,跳转返回
        String uri = new StringBuilder(String.valueOf(request.getContextPath())).append(uriDisp.getUriPrefix()).append("/listModule").toString();
        response.sendRedirect(uri);
        return Render.OUTTORESP_SKIP;
    }

    /**
     * Read by the page renderer and uploadModFile together with onlyView.
     */
    public boolean isAllowUploadMod() {
        return allowUploadMod;
    }

    public void setAllowUploadMod(boolean allowUploadMod) {
        this.allowUploadMod = allowUploadMod;
    }

    public boolean isOnlyView() {
        return onlyView;
    }

    /**
     * Must be set to false before any reload, add, remove or upload is accepted or its form is
     * shown.
     */
    public void setOnlyView(boolean onlyView) {
        this.onlyView = onlyView;
    }

    public String getEditToken() {
        return editToken;
    }

    /**
     * Leaving this null or empty keeps every mutating operation refused, even when onlyView is
     * false.
     */
    public void setEditToken(String editToken) {
        this.editToken = editToken;
    }
}
