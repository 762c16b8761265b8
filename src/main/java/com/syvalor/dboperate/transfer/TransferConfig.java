/*
 * Holds one transfer definition: its name, a mode code, the source settings, the target database
 * and table, a target-action expression text and a list of field mappings. parseItByXml reads
 * every transfer element of a document into these objects, and toXml writes the same element
 * layout back, so each reader and writer pair must agree on element names. Expression texts are
 * parsed with Parser only on first use and then cached, and each parse is allowed only in its
 * matching mode.
 */
package com.syvalor.dboperate.transfer;

import com.syvalor.exp.Expression;
import com.syvalor.exp.Parser;
import com.syvalor.util.XmlUtil;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TransferConfig {
	/**
	 * Transfer mode codes, written as the numeric mode element; only TRANSFER_DB_PROGCTL permits
	 * getTargetActionExp.
	 */
	public static final int TRANSFER_DB_INSERT = 1;

	public static final int TRANSFER_DB_INSERTORUPDATE = 2;

	public static final int TRANSFER_DB_INSERTORSKIP = 3;

	public static final int TRANSFER_DB_REPLACE = 4;

	public static final int TRANSFER_DB_PROGCTL = 5;

	public static final int TRANSFER_SERVICE = 11;

	public static final int TARGET_ACTION_INSERT = 1;

	public static final int TARGET_ACTION_UPDATE = 2;

	public static final int TARGET_ACTION_DELETE = 3;

	public static final int TARGET_ACTION_SKIP = 4;


	/**
	 * One target column mapping. mapMode says how sourceFieldOrExp is read, and only MAP_EXP lets
	 * that text be parsed as an expression.
	 */
	public static class FieldMap {
		public static final int MAP_DIRECT = 1;

		public static final int MAP_EXP = 2;

		public static final int MAP_DB_FN = 3;

		/**
		 * Defaults to MAP_DIRECT; parsed configs always set it from the mode element.
		 */
		private int mapMode = MAP_DIRECT;

		private String targetFieldName;

		private String sourceFieldOrExp;

		/**
		 * Parsed form of sourceFieldOrExp, filled on the first getExpression call.
		 */
		private Expression expression;

		public int getMapMode() {
			return mapMode;
		}

		public void setMapMode(int mapMode) {
			this.mapMode = mapMode;
		}

		public String getTargetFieldName() {
			return targetFieldName;
		}

		public void setTargetFieldName(String targetFieldName) {
			this.targetFieldName = targetFieldName;
		}

		public String getSourceFieldOrExp() {
			return sourceFieldOrExp;
		}

		public void setSourceFieldOrExp(String sourceFieldOrExp) {
			this.sourceFieldOrExp = sourceFieldOrExp;
		}

		/**
		 * Parses once and caches the result. The mode check runs only before the first parse, so a
		 * cached expression is still returned if mapMode later changes. A mode other than MAP_EXP
		 * with nothing cached throws RuntimeException.
		 */
		public Expression getExpression() {
			if (this.expression == null) {
				if (this.mapMode != MAP_EXP) {
					throw new RuntimeException(
							"only MAP_EXP mode support getExpression()");
				}

				this.expression = Parser.parseExp(this.sourceFieldOrExp);
			}

			return expression;
		}

	}

	private String transferName;

	private SourceDataCfg sourceDataCfg;

	/**
	 * Insert-or-update (code 2) until the mode is set or parsed.
	 */
	private int transferMode = TRANSFER_DB_INSERTORUPDATE;

	private String targetDbid;

	private String targetTableName;

	private List<FieldMap> fieldMapList;

	/**
	 * Raw target-action text; it is written to XML even in modes that never parse it.
	 */
	private String targetActionExpStr;

	private Expression targetActionExp;

	private AbstractLogger logger;

	/**
	 * Shared default from tryGetLog4jLogger, used by getTransferLogger when a config has no logger
	 * of its own.
	 */
	private static AbstractLogger dftTransferLogger = AbstractLogger
			.tryGetLog4jLogger();

	public int getTransferMode() {
		return transferMode;
	}

	public void setTransferMode(int transferMode) {
		this.transferMode = transferMode;
	}

	public String getTargetDbid() {
		return targetDbid;
	}

	public void setTargetDbid(String targetDbid) {
		this.targetDbid = targetDbid;
	}

	public String getTargetTableName() {
		return targetTableName;
	}

	public void setTargetTableName(String targetTableName) {
		this.targetTableName = targetTableName;
	}

	public List<FieldMap> getFieldMapList() {
		return fieldMapList;
	}

	public void setFieldMapList(List<FieldMap> fieldMapList) {
		this.fieldMapList = fieldMapList;
	}

	public AbstractLogger getTransferLogger() {
		AbstractLogger thisTransferLogger = this.getLogger();

		if (thisTransferLogger == null) {
			thisTransferLogger = dftTransferLogger;
		}
		return thisTransferLogger;
	}

	public AbstractLogger getLogger() {
		return logger;
	}

	public void setLogger(AbstractLogger logger) {
		this.logger = logger;
	}

	public String getTargetActionExpStr() {
		return targetActionExpStr;
	}

	public void setTargetActionExpStr(String targetActionExpStr) {
		this.targetActionExpStr = targetActionExpStr;
	}

	/**
	 * Same lazy pattern as FieldMap.getExpression, but gated on TRANSFER_DB_PROGCTL instead of a
	 * mapping mode.
	 */
	public Expression getTargetActionExp() {
		if (this.targetActionExp == null) {
			if (this.transferMode != TRANSFER_DB_PROGCTL) {
				throw new RuntimeException(
						"only TRANSFER_DB_PROGCTL mode support getTargetActionExp()");
			}

			this.targetActionExp = Parser.parseExp(this.targetActionExpStr);
		}

		return targetActionExp;
	}

	public String getTransferName() {
		return transferName;
	}

	public void setTransferName(String transferName) {
		this.transferName = transferName;
	}

	/**
	 * Case-insensitive linear scan where the first match wins among duplicates; for example, "ID"
	 * finds an entry named "id". Returns null when nothing matches, and fieldMapList must be set.
	 */
	public FieldMap getFieldMap(String targetFldName) {
		for (int i = 0; i < this.fieldMapList.size(); i++) {
			if (this.fieldMapList.get(i).getTargetFieldName()
					.equalsIgnoreCase(targetFldName)) {
				return this.fieldMapList.get(i);
			}
		}

		return null;
	}

	public String toXml() {
		// The StringWriter starts with a capacity of 2048 chars and grows as needed.
		StringWriter sw = new StringWriter(2048);
		this.toXml(sw);
		return sw.toString();
	}

	/**
	 * Wraps all configs in one transfers root after an XML declaration; an empty list gives an
	 * empty root. IOException is rethrown unchecked.
	 */
	public static void toXml(Writer writer, List<TransferConfig> cfgList) {
		try {
			writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
			writer.append("<transfers>\r\n");
			for (int i = 0; i < cfgList.size(); i++) {
				TransferConfig cfg = cfgList.get(i);
				cfg.toXml(writer);
			}
			writer.append("</transfers>\r\n");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Element order here mirrors what getTransferCfgByNode reads. sourceDataCfg and the field map
	 * list must be non-null.
	 */
	public void toXml(Writer writer) {

		try {
			writer.append("<transfer>\r\n");

			writer.append("<name>").append(XmlUtil.encodeString(this.getTransferName()))
					.append("</name>\r\n");
			writer.append("<mode>")
					.append(String.valueOf(this.getTransferMode())).append(
							"</mode>\r\n");

			// source
			this.sourceDataCfg.toXml(writer);

			writer.append("<targetDbid>").append(XmlUtil.encodeString(this.getTargetDbid())).append(
					"</targetDbid>\r\n");
			writer.append("<targetTableName>")
					.append(XmlUtil.encodeString(this.getTargetTableName())).append(
							"</targetTableName>\r\n");

			// Expression text goes inside CDATA without encoding, unlike the names and ids above.
			writer.append("<targetActionExp><![CDATA[").append(
					this.getTargetActionExpStr()).append(
					"]]></targetActionExp>\r\n");

			writer.append("<fieldMaps>\r\n");

			List<FieldMap> fldMapList = this.getFieldMapList();

			for (int i = 0; i < fldMapList.size(); i++) {
				FieldMap fldMap = fldMapList.get(i);
				writer.append("<fieldMap>\r\n");

				writer.append("<targetFieldName>").append(
						XmlUtil.encodeString(fldMap.getTargetFieldName())).append(
						"</targetFieldName>\r\n");

				writer.append("<mode>").append(
						String.valueOf(fldMap.getMapMode())).append(
						"</mode>\r\n");

				// The source field or expression text gets the same unencoded CDATA handling.
				writer.append("<sourceFieldOrExp><![CDATA[").append(
						fldMap.getSourceFieldOrExp()).append(
						"]]></sourceFieldOrExp>\r\n");

				writer.append("</fieldMap>\r\n");
			}
			writer.append("</fieldMaps>\r\n");

			writer.append("</transfer>\r\n");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds a FieldMap from one fieldMap element; a non-numeric mode text makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	private static FieldMap getFieldMapByNode(Element fldMapEle) {
		FieldMap fieldMap = new FieldMap();

		fieldMap.setTargetFieldName(XmlUtil.getChildElementText(fldMapEle,
				"targetFieldName"));
		fieldMap.setMapMode(Integer.parseInt(XmlUtil.getChildElementText(
				fldMapEle, "mode")));
		fieldMap.setSourceFieldOrExp(XmlUtil.getChildElementText(fldMapEle,
				"sourceFieldOrExp"));

		return fieldMap;
	}

	private static TransferConfig getTransferCfgByNode(Element transferNode) {

		TransferConfig transferCfg = new TransferConfig();

		transferCfg.setTransferName(XmlUtil.getChildElementText(transferNode,"name"));

		// The mode must be numeric text, for example "5" for TRANSFER_DB_PROGCTL.
		transferCfg.setTransferMode(Integer.parseInt(XmlUtil.getChildElementText(transferNode,"mode")));

		// Source settings come from the same transfer element, with the kind chosen by its
		// sourceType child.
		transferCfg.setSourceDataCfg(SourceDataCfg.getCfgByNode(transferNode));

		transferCfg
				.setTargetDbid(XmlUtil.getChildElementText(transferNode,"targetDbid"));

		transferCfg.setTargetTableName(XmlUtil.getChildElementText(transferNode,
				"targetTableName"));

		transferCfg.setTargetActionExpStr(XmlUtil.getChildElementText(transferNode,
				"targetActionExp"));

		// getElementsByTagName searches all descendants, so fieldMap elements at any depth under
		// this transfer are collected, in document order.
		NodeList fieldMapList = transferNode.getElementsByTagName("fieldMap");

		List<FieldMap> fldMapList = new ArrayList<FieldMap>(fieldMapList
				.getLength());

		// The list is attached before it is filled; the entries added below still appear in the
		// config because it holds this same list.
		transferCfg.setFieldMapList(fldMapList);

		for (int i = 0; i < fieldMapList.getLength(); i++) {
			Element fldMapEle = (Element) fieldMapList.item(i);

			fldMapList.add(getFieldMapByNode(fldMapEle));
		}

		return transferCfg;
	}

	/**
	 * Parses a stream into one config for each transfer element anywhere under the root, in
	 * document order; a document without transfer elements gives an empty list.
	 */
	public static List<TransferConfig> parseItByXml(InputStream xmlIs) {
		Document doc = XmlUtil.getDocument(xmlIs);

		NodeList transferList = doc.getDocumentElement().getElementsByTagName(
				"transfer");

		List<TransferConfig> retList = new ArrayList<TransferConfig>(
				transferList.getLength());

		for (int i = 0; i < transferList.getLength(); i++) {
			Element transferNode = (Element) transferList.item(i);

			retList.add(getTransferCfgByNode(transferNode));
		}

		return retList;
	}

	public SourceDataCfg getSourceDataCfg() {
		return sourceDataCfg;
	}

	public void setSourceDataCfg(SourceDataCfg sourceDataCfg) {
		this.sourceDataCfg = sourceDataCfg;
	}

}
