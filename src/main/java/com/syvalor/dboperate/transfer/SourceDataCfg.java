/*
 * Describes where transfer rows come from and keeps the source database id that every kind shares.
 * The static getCfgByNode reads the sourceType child of a transfer element and hands off to the
 * matching subclass parser. Each subclass's toXml writes back exactly the elements its parser
 * reads, so the element names in each pair must change together.
 */
package com.syvalor.dboperate.transfer;

import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.util.XmlUtil;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Element;

public class SourceDataCfg {


	protected String sourceDbid;

	/**
	 * Writes nothing; only the subclasses emit elements.
	 */
	public void toXml(Writer writer) throws IOException
	{

	}

	public static SourceDataCfg getCfgByNode(Element transferNode)
	{
		String sourceType = XmlUtil.getChildElementText(transferNode,"sourceType");

		// A null text or "sql" selects the SQL source, which makes SQL the default; "db2Log"
		// selects the other kind.
		if (sourceType == null || "sql".equals(sourceType))
		{
			return SqlSourceDataCfg.getCfgByNode(transferNode);
		}
		else if ("db2Log".equals(sourceType))
		{
			return DB2LogSourceDataCfg.getCfgByNode(transferNode);
		}
		else
		{
			// Any other type yields null.
			return null;
		}
	}

	/**
	 * Source described by a database alias, user credentials and one table name. The fields map to
	 * the elements sourceDbid, dbAlias, sourceUser, sourcePwd and sourceTabName.
	 */
	public static class DB2LogSourceDataCfg extends SourceDataCfg
	{
		private String dbAlias;
		
		private String user;

		private String pwd;

		private String sourceTabName;
		
		/**
		 * Each value goes through XmlUtil.encodeString, and each line ends with CRLF. There is no
		 * enclosing element, because the caller's transfer element wraps these lines.
		 */
		public void toXml(Writer writer) throws IOException
		{
			writer.append("<sourceType>db2Log</sourceType>\r\n");
			writer.append("<sourceDbid>").append(XmlUtil.encodeString(this.sourceDbid)).append("</sourceDbid>\r\n");
			writer.append("<dbAlias>").append(XmlUtil.encodeString(this.dbAlias)).append("</dbAlias>\r\n");
			writer.append("<sourceUser>").append(XmlUtil.encodeString(this.user)).append("</sourceUser>\r\n");
			writer.append("<sourcePwd>").append(XmlUtil.encodeString(this.pwd)).append("</sourcePwd>\r\n");
			writer.append("<sourceTabName>").append(XmlUtil.encodeString(this.sourceTabName)).append("</sourceTabName>\r\n");
		}

		public static SourceDataCfg getCfgByNode(Element transferNode)
		{
			// Reads each element's text as is into a new config, with no checks for missing
			// values.
			DB2LogSourceDataCfg sourceDataCfg = new DB2LogSourceDataCfg();
 
			sourceDataCfg.setSourceDbid(XmlUtil.getChildElementText(transferNode,"sourceDbid"));

			sourceDataCfg.setDbAlias(XmlUtil.getChildElementText(transferNode,"dbAlias"));
			
			sourceDataCfg.setUser(XmlUtil.getChildElementText(transferNode,"sourceUser"));

			sourceDataCfg.setPwd(XmlUtil.getChildElementText(transferNode,"sourcePwd"));

			sourceDataCfg.setSourceTabName(XmlUtil.getChildElementText(transferNode,"sourceTabName"));

			return sourceDataCfg;
		}
		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public String getPwd() {
			return pwd;
		}

		public void setPwd(String pwd) {
			this.pwd = pwd;
		}
		
		public String getSourceTabName() {
			return sourceTabName;
		}

		public void setSourceTabName(String sourceTabName) {
			this.sourceTabName = sourceTabName;
		}

		public String getDbAlias() {
			return dbAlias;
		}

		public void setDbAlias(String dbAlias) {
			this.dbAlias = dbAlias;
		}

		
	}
	/**
	 * Source defined by one SQL text held as a PreParamStatement.
	 */
	public static class SqlSourceDataCfg extends SourceDataCfg
	{
		private PreParamStatement sourcePpst;

		public void toXml(Writer writer) throws IOException
		{
			writer.append("<sourceType>sql</sourceType>\r\n");
			writer.append("<sourceDbid>").append(XmlUtil.encodeString(this.sourceDbid)).append("</sourceDbid>\r\n");
			// The SQL comes from getPreSql and goes inside CDATA without encoding, so sourcePpst
			// must be set before writing.
			writer.append("<sourceSql><![CDATA[").append(this.getSourcePpst().getPreSql())
					.append("]]></sourceSql>\r\n");
		}

		public static SourceDataCfg getCfgByNode(Element transferNode)
		{
			SqlSourceDataCfg sourceDataCfg = new SqlSourceDataCfg();
 
			sourceDataCfg.setSourceDbid(XmlUtil.getChildElementText(transferNode,"sourceDbid"));
			// The sourceSql text is turned into a statement through PreParamStatement.newInstance,
			// and toXml writes back its getPreSql.
			sourceDataCfg.setSourcePpst(PreParamStatement.newInstance(XmlUtil.getChildElementText(transferNode,"sourceSql")));

			return sourceDataCfg;
		}
		
		public PreParamStatement getSourcePpst() {
			return sourcePpst;
		}

		public void setSourcePpst(PreParamStatement sourcePpst) {
			this.sourcePpst = sourcePpst;
		}
	}

	public String getSourceDbid() {
		return sourceDbid;
	}

	public void setSourceDbid(String sourceDbid) {
		this.sourceDbid = sourceDbid;
	}
}
