package com.syvalor.http.service;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBOper;
import com.syvalor.dboperate.DBOperImpl;
import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.SQLParamRecPage;
import com.syvalor.dboperate.dbtable.DBTabAndPageInfo;
import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.DBTableOper;
import com.syvalor.dboperate.service.TransformUtil;
import com.syvalor.dboperate.transaction.ClientTransaction;
import com.syvalor.dboperate.transaction.DBOperTransaction;
import com.syvalor.exp.ExpContext;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 缺省的数据库http服务:http服务器把其它处理不了的请求交给它.
 * <p>请求参数method指定方法(querySQL,qrySQLNoCache,executeSQL,executeTabObj,getSeqValue),
 * 请求体和响应体的格式见DefaultTransform(GBK编码).</p>
 * <p>事务:参数TRANSFLAG=begin开始一个客户端事务,其事务号在响应头TRANSID中返回;
 * 之后的请求带参数TRANSID在该事务中执行,TRANSFLAG=commit/rollback结束它.</p>
 * <p>出错时抛出异常,由http服务器返回500错误响应.</p>
 */
public class DefaultDbHttpService implements DbHttpServiceBiz
{
    private static DefaultDbHttpService instance = new DefaultDbHttpService();

    public static DefaultDbHttpService getInstance()
    {
        return instance;
    }

    ExpContext expContext = new ExpContext();

    private AbstractLogger logger;

    private TransformUtil transformUtil = new TransformUtil();

    private static final List<String> METHODS = Arrays.asList("querySQL", "qrySQLNoCache", "executeSQL",
            "executeTabObj", "getSeqValue");

    private boolean chkTransStarted = false;

    public AbstractLogger getLogger()
    {
        return logger;
    }

    public void setLogger(AbstractLogger logger)
    {
        this.logger = logger;
    }

    public ExpContext getExpContext()
    {
        return expContext;
    }

    public void processIt(String method, HttpRequestIntf request, HttpResponseIntf response) throws Exception
    {
        String transFlag = request.getParameter(NEEDTRANSFLAG);
        if ((method == null || "".equals(method)) && transFlag == null)
        {
            response.setResponseStatus(404);
            response.getWriter().println("not found resource:" + request.getRequestURI());
            return;
        }
        String invokerInfo = request.getHeader(SQL_INVOKER_KEY);
        if (invokerInfo == null)
            invokerInfo = request.getRemoteAddr();
        ClientTransaction trans = openTrans(transFlag, request.getParameter(TRANSID));
        if (trans != null)
            response.putResponseHeader(TRANSID, trans.getCurrTransId());
        response.setContentType("application/octet-stream");
        processInTrans(method, trans, transFlag, request.getBodyInputStream(), response.getBodyOutputStream(), invokerInfo);
    }

    /**
     * Runs the method (if any) and ends the request's transaction: rolled back on an exception,
     * else committed or kept as transFlag says.
     */
    public void processInTrans(String method, ClientTransaction trans, String transFlag, InputStream is,
            OutputStream os, String invokerInfo) throws Exception
    {
        try
        {
            if (method != null && !"".equals(method))
                processIt(method, is, os, invokerInfo);
        }
        catch (Exception e)
        {
            endTrans(trans, transFlag, e);
            throw e;
        }
        endTrans(trans, transFlag, null);
    }

    public void processIt(String methodName, InputStream is, OutputStream os) throws Exception
    {
        processIt(methodName, is, os, null);
    }

    /**
     * 读取请求对象,执行数据库操作,输出结果
     */
    public void processIt(String methodName, InputStream is, OutputStream os, String invokerInfo) throws Exception
    {
        if (!METHODS.contains(methodName))
            throw new RuntimeException("unsupported method:" + methodName);
        Object reqObj = transformUtil.loadFromStream(is, methodName, invokerInfo);
        if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
            logger.debug("db service " + methodName + ":" + TransformUtil.getReqObjectDesc(reqObj));
        Object result;
        if ("querySQL".equals(methodName))
        {
            SQLParamRecPage[] srps = (SQLParamRecPage[]) reqObj;
            DBTableOper tabOper = (DBTableOper) ObjFactory.getInstance().getObjectByKey(DBTableOper.DEFAULT_KEYNAME);
            DBTabAndPageInfo[] tabs = new DBTabAndPageInfo[srps.length];
            for (int i = 0; i < srps.length; i++)
                tabs[i] = tabOper.getTableObjectByPreSQL(srps[i].getDbId(), srps[i].getPpst(), srps[i].getRpi());
            result = tabs;
        }
        else if ("qrySQLNoCache".equals(methodName))
        {
            // 结果集在连接关闭前直接写出,不缓存
            qrySQLNoCache((SQLParamRecPage[]) reqObj, os);
            return;
        }
        else if ("executeSQL".equals(methodName))
        {
            SQLParamRecPage[] srps = (SQLParamRecPage[]) reqObj;
            DBOper dbOper = (DBOper) ObjFactory.getInstance().getObjectByKey(DBOper.DEFAULT_KEYNAME);
            ArrayList<int[]> cntList = new ArrayList<int[]>(srps.length);
            int len = 0;
            for (int i = 0; i < srps.length; i++)
            {
                int[] cnts = dbOper.executePreSQL(srps[i].getDbId(), srps[i].getPpst());
                cntList.add(cnts);
                len += cnts.length;
            }
            int[] allCnts = new int[len];
            int pos = 0;
            for (int[] cnts : cntList)
            {
                System.arraycopy(cnts, 0, allCnts, pos, cnts.length);
                pos += cnts.length;
            }
            result = allCnts;
        }
        else if ("executeTabObj".equals(methodName))
        {
            @SuppressWarnings("unchecked")
            ArrayList<Object> tabList = (ArrayList<Object>) reqObj;
            ArrayList<Object> exeList = new ArrayList<Object>(tabList.size());
            String dbId = null;
            for (Object obj : tabList)
            {
                if (obj instanceof SQLParamRecPage)
                {
                    SQLParamRecPage srp = (SQLParamRecPage) obj;
                    exeList.add(srp.getPpst());
                    if (dbId == null)
                        dbId = srp.getDbId();
                }
                else
                {
                    exeList.add(obj);
                    if (dbId == null)
                        dbId = (String) ((DBTableObject) obj).getData();
                }
            }
            DBTableOper tabOper = (DBTableOper) ObjFactory.getInstance().getObjectByKey(DBTableOper.DEFAULT_KEYNAME);
            tabOper.executeTableObjects(dbId, exeList);
            result = tabList;
        }
        else
        {
            // getSeqValue
            Object[] seqParam = (Object[]) reqObj;
            DBTableOper tabOper = (DBTableOper) ObjFactory.getInstance().getObjectByKey(DBTableOper.DEFAULT_KEYNAME);
            long[] seqVals = new long[((Integer) seqParam[1]).intValue()];
            for (int i = 0; i < seqVals.length; i++)
                seqVals[i] = tabOper.getNextSeqValue((String) seqParam[0]);
            result = seqVals;
        }
        transformUtil.saveToStream(os, methodName, result);
    }

    private void qrySQLNoCache(SQLParamRecPage[] srps, OutputStream os) throws SQLException
    {
        String dbId = srps.length > 0 ? srps[0].getDbId() : null;
        GetConnection getConn = (GetConnection) ObjFactory.getInstance().getObjectByKey("GetConnectionImpl");
        ConnectionCfg connCfg = getConn.getConnectionCfg(dbId);
        java.sql.Connection conn = getConn.getConnection(dbId);
        ResultSet[] rss = new ResultSet[srps.length];
        Statement[] stmts = new Statement[srps.length];
        try
        {
            for (int i = 0; i < srps.length; i++)
            {
                Object[] objs = (Object[]) DBOperImpl.executePreQuery(conn, srps[i].getPpst(), connCfg,
                        DBOperImpl.QUERY_MODE_RESULTSET);
                rss[i] = (ResultSet) objs[0];
                stmts[i] = (Statement) objs[1];
            }
            transformUtil.saveToStream(os, "qrySQLNoCache", rss);
        }
        finally
        {
            for (int i = 0; i < srps.length; i++)
            {
                if (rss[i] != null)
                    rss[i].close();
                if (stmts[i] != null)
                    stmts[i].close();
            }
            getConn.closeConnection(conn, connCfg);
        }
    }

    /**
     * 按TRANSFLAG/TRANSID取得客户端事务并绑定到当前线程
     * @return 没有事务时返回null
     */
    public ClientTransaction openTrans(String transFlag, String transId)
    {
        ClientTransaction trans = null;
        if ("begin".equals(transFlag))
        {
            trans = new ClientTransaction(DBOperTransaction.forceGetDBOperTransaction(null, 2));
            trans.begin();
            synchronized (this)
            {
                if (!chkTransStarted)
                {
                    ClientTransaction.startChkTransSelf();
                    chkTransStarted = true;
                }
            }
        }
        else if (transId != null && !"".equals(transId))
        {
            trans = ClientTransaction.getClientTransaction(transId);
        }
        if (trans != null)
            trans.bindToThread();
        return trans;
    }

    /**
     * 出错时回滚客户端事务;TRANSFLAG为commit/rollback时结束事务;最后解除线程绑定
     */
    private void endTrans(ClientTransaction trans, String transFlag, Throwable error)
    {
        if (trans == null)
            return;
        try
        {
            if (error != null)
                trans.rollback(error);
            else if ("commit".equals(transFlag))
                trans.commit();
            else if ("rollback".equals(transFlag))
                trans.rollback();
        }
        finally
        {
            trans.unbindFromThread();
        }
    }
}
