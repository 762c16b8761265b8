/*
 * Holds one proxied backend service: a URI pattern that selects the requests it takes, and a list
 * of cluster nodes those requests are spread over. matcher decides whether a request head belongs
 * here. getClusterNode then picks a node by cookie, by client IP hash or by a shared round-robin
 * counter, depending on keepSessMode. Nodes join through addClusterNode, which records each node's
 * list position, and leave through removeServerNode or removeSelfFromProxy. The list is a
 * CopyOnWriteArrayList when nodes may be added dynamically, and a plain ArrayList otherwise.
 */
package com.syvalor.nio.http;

import com.syvalor.nio.channel.HttpProxyChannel;
import com.syvalor.util.log.AbstractLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * 代理后端服务的配置信息，表示其中一个项服务的配置(目的ip:端口) <br>
 * 可以配置多个，程序会按照keepSession的方式转发，或按顺序转发 <br>
 */
public class ProxyedServer{

    public final static String KEEPSESS_COOKIE = "keepCookie";// 保持会话cookie方式
    public final static String KEEPSESS_IPHASH = "keepIpHash";// 会话保持IPHash方式
    public final static String KEEPSESS_NONE = "keepNone";// 不保持

    private String serverName;
    // keepSession的方式:
    // keepIpHash:按IP保持session
    // keepCookie:按cookie方式
    // keepNone:不保持session
    private String keepSessMode = KEEPSESS_NONE;

    private String regExp;
    private Pattern pattern;
    /**
     * Round-robin counter shared by every request to this server; getNextNodeIndex resets it to 0
     * when it overflows.
     */
    private AtomicInteger reqSeq = new AtomicInteger();

    /**
     * Package-visible list; getClusterNode treats a session cookie value as an index into it.
     */
    List<ClusterNode> clusterNodeList;

    /**
     * Writes one summary line, then each node under a Node_<i> heading, with nodes separated by
     * CRLF; verbose is passed on to each node.
     */
    public void dumpInfo(StringBuffer sbf,boolean verbose){
        sbf.append("serverName:").append(this.serverName)
          .append(";keepSessMode:").append(this.keepSessMode)
          .append(";regExp:").append(this.regExp)
          .append(";reqSeq:").append(reqSeq.get())
          .append("\r\n");
        for (int i = 0; i < this.clusterNodeList.size(); i++) {
            if (i > 0) sbf.append("\r\n");
            sbf.append("Node_").append(i).append(":\r\n");
            this.clusterNodeList.get(i).dumpInfo(sbf, verbose);
        }
    }

    public ProxyedServer(String serverName, String keepSessMode, String regExp,boolean dynAddNode){
        // Both the name and the pattern are mandatory, and an empty string counts as missing.
        if (serverName == null || "".equals(serverName) ||
            regExp == null || "".equals(regExp)
        ) {
            throw new IllegalArgumentException("serverName&regExp must not null!");
        }

        if (dynAddNode) {
            this.clusterNodeList = new CopyOnWriteArrayList<ClusterNode>();
        }else{
            this.clusterNodeList = new ArrayList<ClusterNode>();
        }

        // true and false are accepted as shorthand, case-insensitively: "TRUE" becomes keepCookie
        // and "false" becomes keepNone. Any other value must equal a mode constant exactly, and
        // null is rejected.
        if ("true".equalsIgnoreCase(keepSessMode)) {
            keepSessMode = KEEPSESS_COOKIE;
        }else if ("false".equalsIgnoreCase(keepSessMode)) {
            keepSessMode = KEEPSESS_NONE;
        }
        if (!(KEEPSESS_COOKIE.equals(keepSessMode)) &&
            !(KEEPSESS_IPHASH.equals(keepSessMode)) &&
            !(KEEPSESS_NONE.equals(keepSessMode))
        ) {
            throw new IllegalArgumentException(new StringBuilder("keepSessMode[")
            .append(keepSessMode)
            .append("] is validate!")
            .toString());
        }

        this.keepSessMode = keepSessMode;
        // Compiles the pattern; an invalid expression throws PatternSyntaxException from the
        // constructor.
        this.setRegExp(regExp);
        this.serverName = serverName;
    }

    /**
     * The list is replaced only when its type changes; the replacement keeps the nodes.
     */
    public void resetDynAddNode(boolean dynAddNode){
        // Copying into the other list type keeps the node order, so node positions are unchanged.
        if (dynAddNode) {
            if (this.clusterNodeList instanceof ArrayList) {
                this.clusterNodeList = new CopyOnWriteArrayList<ClusterNode>(this.clusterNodeList);
            }
        }else{
            if (this.clusterNodeList instanceof CopyOnWriteArrayList) {
                this.clusterNodeList = new ArrayList<ClusterNode>(this.clusterNodeList);
            }
        }
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRegExp() {
        return regExp;
    }

    public void setRegExp(String regExp) {
        // The pattern is compiled before either field is set, so a bad expression leaves both
        // pattern and regExp unchanged.
        this.pattern = Pattern.compile(regExp);
        this.regExp = regExp;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public boolean matcher(HttpRequestHead httpReqHead){
        String uri = httpReqHead.getReqUri();
        // matches() requires the whole URI to fit. With regExp "/api/.*", "/api/user" matches but
        // "/v1/api/user" does not.
        return this.pattern.matcher(uri).matches();
    }

    void removeSelfFromProxy() {
        // Asks every node to detach itself; the list itself is left as it is.
        for (int i = 0; i < this.clusterNodeList.size(); i++) {
            this.clusterNodeList.get(i).removeSelfFromProxyedServer();
        }
    }

    public void removeServerNode(String ip, String port) {
        for (int i = 0; i < clusterNodeList.size(); i++) {
            ClusterNode node = clusterNodeList.get(i);
            // The IP is compared without case and the port as a number; a non-numeric port throws
            // NumberFormatException. Only the first matching node is removed.
            if (node.proxyedIp.equalsIgnoreCase(ip) &&
                node.proxyedPort == Integer.parseInt(port)
            ) {
                ClusterNode clusterNode = this.clusterNodeList.remove(i);
                clusterNode.removeSelfFromProxyedServer();
                break;
            }
        }
    }

    public void addClusterNode(HttpProxy proxy,ClusterNode node) {
        // The duplicate check uses the list's equality test on nodes; a duplicate throws before
        // anything changes.
        if (this.clusterNodeList.indexOf(node) != -1) {
            throw new RuntimeException(
                new StringBuilder("proxyedNode[").append(node.proxyedIp).append(":").append(node.proxyedPort).append("] has already exists!").toString()
            );
        }

        // The back-reference and the index are set as the node is added, so indexInServer equals
        // the node's list position at that moment.
        node.proxyedServer = this;
        this.clusterNodeList.add(node);
        node.indexInServer = this.clusterNodeList.size()-1;

        AbstractLogger logger = proxy.getLogger();
        String msg = new StringBuilder(node.isHttps?"https://":"http://").append(node.proxyedIp).append(":").append(node.proxyedPort).toString();
        AbstractLogger.warnMsg(
            logger,
            new StringBuilder("add proxyed server[")
            .append(this.serverName)
            .append("] node [")
            .append(msg)
            .append("]")
            .toString()
        );
    }

    protected int getNextNodeIndex(int nodeCnt){
        // With 3 nodes, successive calls give 1, 2, 0, 1 and so on. Once the counter passes
        // Integer.MAX_VALUE it turns negative and is reset to 0, so that call picks node 0 instead
        // of producing a negative index.
        int seq = reqSeq.incrementAndGet();
        if (seq < 0) {
            seq = 0;
            reqSeq.getAndSet(seq);
        }
        return seq % nodeCnt;
    }

    public ClusterNode getClusterNode(
        HttpProxy httpProxy,
        HttpProxyChannel hpc
    ) {
        HttpRequestHead httpReqHead = hpc.getReqHead();
        // A single node needs no selection, and no nodes gives null; both cases return before any
        // session mode is consulted.
        int nodeCnt = this.clusterNodeList.size();
        int index;
        if (nodeCnt == 1) {
            index = 0;
            return this.clusterNodeList.get(index);
        }else if(nodeCnt == 0){
            return null;
        }

        int i;
        byte[] bytes;
        int hash;
        String keepCookie;
        if (KEEPSESS_COOKIE.equals(this.keepSessMode)) {
            keepCookie = httpReqHead.getKeepSessCookie();
            // index starts at -1, so a cookie that does not parse as an integer falls into the
            // out-of-range branch below.
            index = -1;

            if (keepCookie == null) {
                index = getNextNodeIndex(nodeCnt);
            }else{
                // 如果当前配置的服务器已经发生变化，请求连接中包含过期的ip配置，直接随机发送
                try {
                    index = Integer.parseInt(keepCookie);
                } catch (Exception e) {
                    AbstractLogger logger = httpProxy.getLogger();
                    if(logger != null)logger.error("getClusterNodeIndex from cookie error:"+e.toString());
                }
                // An out-of-range cookie, such as "5" with 3 nodes, is replaced by a round-robin
                // pick.
                if (index < 0 || index >= nodeCnt) {
                    index = getNextNodeIndex(nodeCnt);

                    // 因为原cookie值在当前服务器配置的ip中无法找到，所以要清除当前cookie，以方便重新分发一个配置并设置到客户端cookie中
                    httpReqHead.setKeepSessCookie(null);
                }
            }
            return this.clusterNodeList.get(index);
        }else if(KEEPSESS_IPHASH.equals(this.keepSessMode)){
            index = -1;
            bytes = hpc.getSktChnl().socket().getInetAddress().getAddress();
            hash = 0;
            for (i=0; i  < bytes.length; i++) {
                hash += Math.abs(bytes[i]);
            }
            index = (hash%nodeCnt);
            return this.clusterNodeList.get(index);
        }else{
            // NONE:
            index = getNextNodeIndex(nodeCnt);
            return this.clusterNodeList.get(index);
        }
    }

    public int getClusterNodeCount(){
        return this.clusterNodeList.size();
    }
    public ClusterNode getClusterNodeByIndex(int index) {
        return this.clusterNodeList.get(index);
    }

    public void checkNodeInfo(){
        // Throws when no node is configured; a server with one or more nodes passes.
        if (this.clusterNodeList.size() > 0) {
        }else{
            throw new RuntimeException(
                new StringBuilder("proxyedServer[")
                .append(this.serverName)
                .append("]'s node is incomplete!")
                .toString()
            );
        }
    }

    public String getKeepSessMode() {
        return keepSessMode;
    }
}
