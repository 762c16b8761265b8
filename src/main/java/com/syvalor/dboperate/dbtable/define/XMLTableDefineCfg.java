/*
 * Loads table and replace-data definitions from XML classpath resources into the definition pool
 * inherited from AbstractTableDefineCfg. reloadConfig opens the configured resource, and
 * parseDocument registers each replaceData of a document before that document's tables, then
 * follows link elements recursively into further documents, after which genChildTabs runs over the
 * filled pool. A table is built from database metadata, from a probe query for virtual tables, or
 * from XML alone, and each field element is then refined into a typed field definition. Pool keys
 * come from defPoolKey(db, name), with the connection's default database id used when db is blank,
 * and a repeated key aborts loading.
 */
package com.syvalor.dboperate.dbtable.define;

import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.dbtable.field.TabFieldDef;
import com.syvalor.dboperate.dbtable.field.TabFieldDefCalc;
import com.syvalor.dboperate.dbtable.field.TabFieldDefDep;
import com.syvalor.dboperate.dbtable.field.TabFieldDefFormat;
import com.syvalor.dboperate.dbtable.field.TabFieldDefRep;
import com.syvalor.dboperate.dbtable.field.TabFieldDefTree;
import com.syvalor.dboperate.dbtable.replacedata.RDCfg;
import com.syvalor.dboperate.dbtable.replacedata.RDConstCfg;
import com.syvalor.dboperate.dbtable.replacedata.RDDynamicCfg;
import com.syvalor.dboperate.dbtable.replacedata.RDPreSQLCfg;
import com.syvalor.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLTableDefineCfg extends AbstractTableDefineCfg{
	
	/**
	 * Classpath resource read by reloadConfig for the root document; change it through
	 * setCfgFielName before reloading.
	 */
	public String cfgFielName="/cfg/tabDefine.xml";
	
	public static final String cfgXsdFile="/cfg/tabDefine.xsd";
	
	/**
	 * getConn supplies the default database id used wherever a db attribute is blank.
	 */
	XMLTableDefineCfg(GetConnection getConn) {
		super(getConn);
	}

	/**
	 * 解析xml配置文件。<br>
	 * 注意：生成的定义对象存放在定义对象池中，其Id的生成方法： db长度+":"+db+定义名称，其中，db是数据库id<br>
	 * 另外，定义名称在同一种类定义中必须是唯一的，如此才能在对象池中唯一
	 * @param doc
	 * @throws SAXException 
	 * @throws IOException 
	 * @throws ParserConfigurationException 
	 */
	private void parseDocument(Document doc) throws SAXException, IOException, ParserConfigurationException {
		// getDocment returns null for a blank name or a missing resource, so such a document,
		// linked or root, only leaves a warning and adds nothing.
		if(doc==null)
		{
			return;
		}
		Element rootEle=doc.getDocumentElement();
		
		/////处理【replaceDatas】的数据///////
		Element rdsEle=XmlUtil.getChildElement(rootEle, "replaceDatas");
		// Replace data is pooled before tables because setFieldReplaceValue resolves repData
		// references from the pool while tables are parsed; a table can thus use replace data from
		// its own document or from documents parsed earlier, such as a file that links to it, but
		// not from files it links to.
		if(rdsEle!=null)
		{
			// getElementsByTagName searches all descendants, not only direct children.
			NodeList  rsNodeList=rdsEle.getElementsByTagName("replaceData");
			for(int i=0;i<rsNodeList.getLength();i++)
			{
				Element rdEle=(Element)rsNodeList.item(i);
				String db=validateStr(rdEle.getAttribute("db"));
				if(db.equals(""))
				{
					db=getConn.getDftDBID();
				}
				String rdName=rdEle.getAttribute("name");
				String id=defPoolKey(db,rdName);   //rd的ID规则：db+rdName
				// Keys include the database id, so one name may be used once per database; a
				// second occurrence throws instead of overwriting.
				if(this.dbObjPool.getObject(id)!=null)
				{
					throw new RuntimeException("替换数据类："+id+"已经存在！");
				}
				RDCfg rd=parseReplaceDataCfg(rdEle); //解析替换数据配置
				rd.setDb(db);
				putDefToPool(id, rd);
			}
		}
		
		///////解析【table】定义数据/////
		NodeList  tabNodeList=rootEle.getElementsByTagName("table");
		// The key is checked before parseTable runs, so a duplicate table fails before any
		// metadata is read from the database.
		for(int i=0;i<tabNodeList.getLength();i++)
		{
			Element tabEle=(Element)tabNodeList.item(i);
			//获取数据库名
			String db=validateStr(tabEle.getAttribute("db"));
			if(db.equals(""))
			{
				db=getConn.getDftDBID();
			}
			String id=defPoolKey(db,tabEle.getAttribute("name"));  //ID规则：db+表名
			if(dbObjPool.getObject(id)!=null)
			{
				throw new RuntimeException("表定义数据："+id+"已经存在！");
			}
			DBTableInfor tabInfo=parseTable(tabEle);
			putDefToPool(id, tabInfo);
		}
		
		///////解析连接文件即【link】的定义数据//////
		NodeList  linkNodeList=rootEle.getElementsByTagName("link");
		// Linked documents are parsed depth-first after this document's tables and into the same
		// pool, so a name repeated across files also counts as a duplicate.
		for(int i=0;i<linkNodeList.getLength();i++)
		{
			Element linkEle=(Element)linkNodeList.item(i);
			
			Document linkDoc=this.getDocment(linkEle.getAttribute("fileName"));
			parseDocument(linkDoc);
		}
	}
	
	/**
	 * Maps null to the empty string so callers can compare with equals without a null check.
	 */
	private String validateStr(String s)
	{
		if(s!=null)
		{
			return s;
		}else
		{
			return "";
		}
	}
	
	/**
	 * 在【replaceDatas】元素下的【replaceData】元素<br>
	 * 各种替换数据的定义：<br>
	 * <ul><li>const：静态数据，直接从配置文件的item的text中导入数据<br>
	 * <li>preSql：由sql直接获取替换数据，如果需要参数的替换数据，则在xml的params下指定输入的参数<br>
	 * <li>dynamic：由sql动态获取替换数据，参数类型在xml的params下指定
	 * </ul>
	 * @param rdEle
	 * @return
	 */
	private RDCfg parseReplaceDataCfg(Element rdEle)
	{
		String type=rdEle.getAttribute("type");
		String rdName=rdEle.getAttribute("name");
		RDCfg rdCfg=null;
		
		if("preSql".equals(type)) //sql语句
		{
			rdCfg=new RDPreSQLCfg();
			RDPreSQLCfg rdTmp=(RDPreSQLCfg)rdCfg;
			// parameterNum is required for preSql: Integer.parseInt throws NumberFormatException
			// on a blank or non-numeric attribute.
			rdTmp.setParamCnt(Integer.parseInt(rdEle.getAttribute("parameterNum")));
			if(rdTmp.getParamCnt()>0 )
			{
				if(XmlUtil.getChildElement(rdEle, "params")==null)
				{
					throw new RuntimeException("ReplaceData("+rdName+")必须有params信息");
				}
				NodeList lst=XmlUtil.getChildElement(rdEle, "params").getElementsByTagName("param");
				// The type array is sized by the number of param elements found, not by
				// parameterNum, and each type string goes through TabFieldDef.str2SQLType.
				int paramTypes[]=new int[lst.getLength()];
				for(int i=0;i<lst.getLength();i++)
				{
					Element paramEle=(Element)lst.item(i);
					paramTypes[i]=TabFieldDef.str2SQLType(paramEle.getAttribute("type"));
				}
				rdTmp.setParamType(paramTypes);
			}
			Element itemEle=XmlUtil.getChildElement(rdEle, "item");
			rdTmp.setPreSql(XmlUtil.getElementText(itemEle));
		}else if("const".equals(type))
		{
			NodeList lst=rdEle.getElementsByTagName("item");
			// Sized by the item count; each item adds its code attribute as key and its text as
			// value, with null from either side turned into an empty string.
			rdCfg=new RDConstCfg(lst.getLength());
			RDConstCfg rdTmp=(RDConstCfg)rdCfg; 
			for(int i=0;i<lst.getLength();i++)
			{
				Element itemEle=(Element)lst.item(i);
				rdTmp.getRd().put(validateStr(itemEle.getAttribute("code")), validateStr(XmlUtil.getElementText(itemEle)));
			}
			return rdCfg;
		}else if("dynamic".equals(type))
		{
			//动态加载，这里是单参数的
			rdCfg=new RDDynamicCfg();
			RDDynamicCfg rdTmp=(RDDynamicCfg)rdCfg;
			// A dynamic entry carries one SQL parameter type, taken from a param under params,
			// plus the SQL text of its item.
			Element eleTmp=XmlUtil.getChildElement(rdEle, "params");
			if(eleTmp==null)
			{
				throw new RuntimeException("ReplaceData("+rdName+")必须有params信息");
			}
			Element paramEle=XmlUtil.getChildElement(eleTmp, "param");
			rdTmp.setSqlType(TabFieldDef.str2SQLType(paramEle.getAttribute("type")));
			
			Element itemEle=XmlUtil.getChildElement(rdEle, "item");
			rdTmp.setPreSql(XmlUtil.getElementText(itemEle));
		}else
		{
			// Any type other than preSql, const or dynamic stops loading.
			throw new RuntimeException("不支持的ReplaceData Type:"+type);
		}
		
		return rdCfg;
	}
	
	
	/**
	 * Builds one DBTableInfor in one of three ways, chosen first by the virtual attribute and then
	 * by getFromDb on the fields element, and then applies label, key fields, calculated fields,
	 * list fields and parent references to the result in every case.
	 */
	private DBTableInfor parseTable(Element tabEle)
	{
		//获取数据库名
		String db=validateStr(tabEle.getAttribute("db"));
		if(db.equals(""))
		{
			db=getConn.getDftDBID();
		}
		
		String tabName=tabEle.getAttribute("name");
		String virtual=tabEle.getAttribute("virtual");
		String tmp;
		DBTableInfor tabInfo=null;
		Element fieldsEle=XmlUtil.getChildElement(tabEle, "fields");
		// A fields child is expected on every table, since its getFromDb attribute is read before
		// the branch is chosen.
		tmp=fieldsEle.getAttribute("getFromDb");
		if("true".equalsIgnoreCase(virtual)) // 虚拟表
		{
			String sql=XmlUtil.getElementText(tabEle);
			if(sql==null || "".equals(sql))
			{
				throw new RuntimeException("配置虚表时，必须设置sql语句且不能为空");
			}
			// WHERE 1<0 is never true, so the wrapped query returns no rows and only yields column
			// information; e.g. the text select a from x becomes SELECT * FROM (select a from x)
			// AS T WHERE 1<0.
			tabInfo=createTabInforBySql(db,tabName, "SELECT * FROM ("+sql+") AS T WHERE 1<0");   //得到字段信息
			tabInfo.setSql(sql);
			tabInfo.setVirtual(true);
			
			// Field elements here only refine columns the query returned; setFieldValue throws for
			// a name that is not among them.
			NodeList fldList=fieldsEle.getElementsByTagName("field");
			for(int i=0;i<fldList.getLength();i++)
			{
				Element fldEle=(Element)fldList.item(i);
				setFieldValue(tabInfo.getFieldDefs(), fldEle,db);
			}
		}else if("true".equalsIgnoreCase(tmp))
		{
			// Columns come from the database table itself, and field elements again only refine
			// existing columns.
			tabInfo=createTabInfor(db,tabName);   //得到字段信息
			NodeList fldList=fieldsEle.getElementsByTagName("field");
			for(int i=0;i<fldList.getLength();i++)
			{
				Element fldEle=(Element)fldList.item(i);
				setFieldValue(tabInfo.getFieldDefs(), fldEle,db);
			}
		}else
		{
			// XML-only definition: the label defaults to the table name, and each field is created
			// by parseField, rejected if its upper-cased name already exists, appended, and then
			// refined by setFieldValue.
			tabInfo=new DBTableInfor();
			tabInfo.setDb(db);
			tabInfo.setTableName(tabName);
			tabInfo.setTableLabel(tabName);
			
			NodeList fldList=fieldsEle.getElementsByTagName("field");
			tabInfo.setFieldDefs(new ArrayList<>());
			for(int i=0;i<fldList.getLength();i++)
			{
				Element fldEle=(Element)fldList.item(i);
				TabFieldDef fldDef=parseField(fldEle);
				if(tabInfo.getFieldDef(fldDef.getFieldName())!=null)
				{
					throw new RuntimeException("存在重复字段定义："+fldDef.getFieldName());
				}
				tabInfo.getFieldDefs().add(fldDef);
				
				setFieldValue(tabInfo.getFieldDefs(), fldEle,db);
			}
		}
		 //表label
		tmp=tabEle.getAttribute("label");
		if(tmp!=null && !"".equals(tmp))
		{
			tabInfo.setTableLabel(tmp);
		}
		
		 //key字段
		Element keyEle=XmlUtil.getChildElement(tabEle, "keyField");
		tmp=XmlUtil.getElementText(keyEle);
		if(tmp!=null && !"".equals(tmp))
		{
			// The split does no trimming, so the text ID, NAME yields the keys ID and " NAME" with
			// a leading space.
			tabInfo.setKeyFields(tmp.split(","));
		}
		
		Element calFldsEle=XmlUtil.getChildElement(tabEle, "calcFields");
		// Calculated fields are appended after the regular ones in every branch and must not share
		// a name with any field already present.
		if(calFldsEle!=null)
		{
			NodeList fldList=calFldsEle.getElementsByTagName("field");
			for(int i=0;i<fldList.getLength();i++)
			{
				Element calFldEle=(Element)fldList.item(i);
				
				TabFieldDef fldDef=parseField(calFldEle);  //解析字段基本信息
				if(tabInfo.getFieldDef(fldDef.getFieldName())!=null)
				{
					throw new RuntimeException("存在重复字段定义："+fldDef.getFieldName());
				}
				tabInfo.getFieldDefs().add(fldDef);
				
				setFieldValue(tabInfo.getFieldDefs(), calFldEle,db);  //解析字段详细信息
			}
		}
		
		//listFields
		Element listEle=XmlUtil.getChildElement(tabEle, "listFields");
		if(listEle!=null)
		{
			tabInfo.setListFields(XmlUtil.getElementText(listEle).split(","));
		}
		
		
		
		/////////处理父表信息
		Element pTabsEle=XmlUtil.getChildElement(tabEle, "parentTabs");
		if(pTabsEle!=null)
		{
			NodeList pTabList=pTabsEle.getElementsByTagName("parentTab");
			// The list is only created when at least one parentTab exists; with none, the loop
			// below does not run and the table keeps its default parent references.
			if(pTabList.getLength()>0)
			{
				tabInfo.setPtabRefs(new ArrayList<>(pTabList.getLength()));
			}
			
			for(int i=0;i<pTabList.getLength();i++)
			{
				Element ptabEle=(Element)pTabList.item(i);
				DBTableInfor.PTabRefInfo ptabInfo=parsePTabRef(ptabEle);
				tabInfo.getPtabRefs().add(ptabInfo);
			}
		}
		return tabInfo;
	}
	
	/**
	 * 在【fields】元素下的【field】元素，字段元素定义了字段的基本信息<br>
	 * 注意：这里的字段可以是数据库中存在的，也可以是不存在的，如果是后者，则代表该字段为复杂计算字段！<br>
	 * 由于字段元素是通过有序列表实现的，所以该方法只负责解析字段基本信息（名称等），字段的详细信息由
	 * <code>setFieldValue()</code>来完成<br>
	 * @param fldEle
	 * @return
	 */
	private TabFieldDef parseField(Element fldEle)
	{
		String fieldName=fldEle.getAttribute("name");
		String fieldType=fldEle.getAttribute("type");
		// A blank type means regular, the same default setFieldValue applies to the same element.
		if(fieldType==null || "".equals(fieldType))
		{
			fieldType="regular";
		}
		
		if(fieldName!=null && !"".equals(fieldName))
		{
			TabFieldDef fldDef=TabFieldDef.newInstance(fieldType);
			// Names are stored upper-cased, so deptId and DEPTID in one table collide as
			// duplicates.
			fldDef.setFieldName(fieldName.toUpperCase());
			return fldDef;
		}else
		{
			throw new RuntimeException("字段名不能空");
		}
	}
	
	/**
	 * 将字段的基本信息（非特征相关的）保存到TabFieldDef中
	 * @param fldEle
	 * @param fldDef
	 */
	private void setFieldCommonValue(Element fldEle,TabFieldDef fldDef)
	{
		// Each child text overrides the current value only when non-empty, so metadata read from
		// the database survives unless the XML restates it.
		String tmp;
		tmp=XmlUtil.getChildElementText(fldEle, "dataType");  //字段类型
		if(tmp!=null && !"".equals(tmp))
		{
			fldDef.setFieldType(TabFieldDef.str2SQLType(tmp));
		}
		
		 //字段长度
		tmp=XmlUtil.getChildElementText(fldEle, "size");
		if(tmp!=null && !"".equals(tmp))
		{
			fldDef.setFieldSize(Integer.parseInt(tmp));
		}
		
		//字段精度
		tmp=XmlUtil.getChildElementText(fldEle, "scale");
		if(tmp!=null && !"".equals(tmp))
		{
			fldDef.setFieldScale(Integer.parseInt(tmp));
		}
		
		//字段标注
		tmp=XmlUtil.getChildElementText(fldEle, "labelStr");
		// Without a label the field name is used, replacing any label set before.
		if(tmp!=null && !"".equals(tmp))
		{
			fldDef.setLabelStr(tmp);
		}else
		{
			fldDef.setLabelStr(fldDef.getFieldName());
		}
		
		//字段是否可视
		tmp=XmlUtil.getChildElementText(fldEle, "visible");
		if(tmp!=null && !"".equals(tmp))
		{
			// Any non-empty text other than true, in any case, makes the field invisible.
			fldDef.setVisible(tmp.equalsIgnoreCase("true"));
		}
	}
	
	/**
	 * Copies formatStr, fcls and fmthd from the formatData element, each only when non-empty, so
	 * an absent child keeps the existing value.
	 */
	private void setFieldFormatValue(Element formatEle,TabFieldDefFormat fldDef)
	{
		String tmp;
		//formatStr
		tmp=XmlUtil.getChildElementText(formatEle, "formatStr");
		if(tmp!=null && !"".equals(tmp))
		{
			fldDef.setFormatStr(tmp);
		}
		
		//class路径
		tmp=XmlUtil.getChildElementText(formatEle, "fcls");
		if(tmp!=null && !"".equals(tmp))
		{
			fldDef.setFcls(tmp);
		}
		
		//format方法名
		tmp=XmlUtil.getChildElementText(formatEle, "fmthd");
		if(tmp!=null && !"".equals(tmp))
		{
			fldDef.setFmthd(tmp);
		}
		
	}
	
	private void setFieldReplaceValue(Element fldEle,TabFieldDefRep repDef,String db)
	{
		////////“替换类”字段必然有repData元素//////
		String repStr=XmlUtil.getChildElementText(fldEle, "repData");   //得到替换数据的id
		// repData is name or name(args): for deptRD(a,b) the parenthesis is at index 6, repName is
		// deptRD, the inner text is a,b and paramCnt is one comma plus one, 2. The last character
		// is dropped as the closing parenthesis, and any parentheses, even empty ones, give a
		// count of at least 1.
		int itmp=repStr.indexOf('(');
		String repName;
		int paramCnt=0;
		if(itmp!=-1) //有参数
		{
			repName=repStr.substring(0,itmp).trim();
			repStr=repStr.substring(itmp+1, repStr.length()-1);  //获取括号内的参数串
			for(int i=0;i<repStr.length();i++)
			{
				if(repStr.charAt(i)==',')
				{
					paramCnt++;
				}
			}
			paramCnt++; //参数个数
		}else //无参数
		{
			repName=repStr;
		}
		// Looked up under the table's database id, so the replace data must be registered for that
		// same database and in a document parsed earlier.
		RDCfg rdCfg=(RDCfg)dbObjPool.getObject(defPoolKey(db,repName));   //获取ReplaceData定义
		if(rdCfg==null)
		{
			throw new RuntimeException("没有发现ReplaceData定义："+repName+";ReplaceData定义必须在引用之前");
		}
		if(rdCfg instanceof RDPreSQLCfg) //preSql类型
		{
			RDPreSQLCfg rdTmp=(RDPreSQLCfg)rdCfg;
			// The count from the field's argument list must equal the parameterNum declared on the
			// preSql entry.
			if(rdTmp.getParamCnt()!=paramCnt)
			{
				throw new RuntimeException("参数数目不一致：定义了"+rdTmp.getParamCnt()+";传入了"+paramCnt);
			}
			// With parameters, parseParamRDCfg builds a config bound to this field's argument
			// text; without them the pooled definition itself is assigned.
			if(rdTmp.getParamCnt()>0) //有参数
			{
				RDPreSQLCfg.RDPreSQLCfgParam rdParam=rdTmp.parseParamRDCfg(repStr);
				repDef.setRdCfg(rdParam);
			}else
			{
				repDef.setRdCfg(rdTmp);
			}
		}else if(rdCfg instanceof RDConstCfg)//const类型
		{
			RDConstCfg rdTmp=(RDConstCfg)rdCfg;
			repDef.setRdCfg(rdTmp);
		}else if(rdCfg instanceof RDDynamicCfg)
		{
			RDDynamicCfg rdTmp=(RDDynamicCfg)rdCfg;
			repDef.setRdCfg(rdTmp);
		}else
		{
			throw new RuntimeException("暂不支持的ReplaceData类"+rdCfg.getClass().getName());
		}
		
		//treeKind
		Element treeEle=XmlUtil.getChildElement(fldEle, "treeRelate");
		// For replace fields, kind and parameter are read as attributes of treeRelate, whereas
		// tree fields read them as child elements.
		if(treeEle!=null)
		{
			repDef.setViewTree(true);
			repDef.setKind(treeEle.getAttribute("kind"));
			repDef.setParameter(treeEle.getAttribute("parameter"));
		}
	}

	/**
	 * 解析<code>field</code>元素下的所有元素<br>
	 * 在xml配置文件中，对数据层的字段定义分为很多种，每种都有其特殊定义，这些特殊定义通过读取
	 * field下的其他元素加以实现<br>
	 * @param fieldList
	 * @param fldEle
	 * @param db
	 */
	private void setFieldValue(List<TabFieldDef> fieldList,Element fldEle,String db)
	{
		
		String fieldName=fldEle.getAttribute("name");  //获取字段名
		String fieldType=fldEle.getAttribute("type");  //获取字段类型
		if(fieldType==null || "".equals(fieldType))
		{
			fieldType="regular";
		}
		
		//////////fields的field元素必然有该字段的定义///////////
		TabFieldDef fldDef=getFldDefFromList(fieldList, fieldName);  //获取字段定义信息
		if(fldDef==null)
		{
			throw new RuntimeException("未发现字段："+fieldName);
		}
		
		TabFieldDef fldDefOld=fldDef;
		// transTabField may return a new object of the requested type; the list entry is then
		// swapped so later lookups see the typed definition.
		fldDef=TabFieldDef.transTabField(fldDefOld, fieldType);  //生成特征化字段定义
		if(fldDef!=fldDefOld)
		{
			replaceFieldDef(fieldList, fieldName, fldDef);  //替换原字段定义
		}
		
		// Common values are applied to the typed definition, after any swap, so they are not lost
		// on the replaced object.
		setFieldCommonValue(fldEle,fldDef); //先设置各种“普通”字段值
		
//////////////////开始设置不同的特征值/////////////
		String tmp=null;
		// A regular field needs nothing beyond the common values.
		if(!fieldType.equals("regular"))
		{
			if(fieldType.equals("format")) //如果是格式化字段
			{
				Element formatEle=XmlUtil.getChildElement(fldEle, "formatData"); //一般来说，formatField应该有formatData
				if(formatEle==null)
				{
					throw new RuntimeException("FormatField:"+fieldName+";没有FormatData信息");
				}
				setFieldFormatValue(formatEle,(TabFieldDefFormat)fldDef);
			}else if(fieldType.equals("replace")) //如果是替换字段
			{
				tmp=XmlUtil.getChildElementText(fldEle, "repData");
				// Checked here because setFieldReplaceValue calls indexOf on this text.
				if(tmp==null || "".equals(tmp))
				{
					throw new RuntimeException("Field:"+fieldName+"没有repData配置信息");
				}
				TabFieldDefRep repDef=(TabFieldDefRep)fldDef;
				setFieldReplaceValue(fldEle, repDef, db);
			}else if(fieldType.equals("calculate"))   //如果是计算型字段
			{
				TabFieldDefCalc calcDef=(TabFieldDefCalc)fldDef;
				calcDef.setCls(XmlUtil.getChildElementText(fldEle, "cls"));
				calcDef.setMthd(XmlUtil.getChildElementText(fldEle, "mthd"));
			}else if(fieldType.equals("tree"))
			{
				TabFieldDefTree treeDef=(TabFieldDefTree)fldDef;
				Element treeEle=XmlUtil.getChildElement(fldEle, "treeRelate");
				if(treeEle==null)
				{
					throw new RuntimeException("Field:"+fieldName+"没有treeRelate的配置信息");
				}
				// Child element names, including reletedField, must match the XML exactly.
				treeDef.setRelatedField(XmlUtil.getChildElementText(treeEle, "reletedField"));
				treeDef.setKind(XmlUtil.getChildElementText(treeEle,"kind"));
				treeDef.setParameter(XmlUtil.getChildElementText(treeEle, "parameter"));
			}else if(fieldType.equals("depend"))
			{
				TabFieldDefDep depDef=(TabFieldDefDep)fldDef;
				Element depEle=XmlUtil.getChildElement(fldEle, "depend");
				if(depEle==null)
				{
					throw new RuntimeException("Field:"+fieldName+"没有depend的配置信息");
				}
				
				depDef.setDependedField(XmlUtil.getChildElementText(depEle, "srcField"));
				depDef.setCls(XmlUtil.getChildElementText(depEle, "cls"));
				depDef.setMthd(XmlUtil.getChildElementText(depEle, "mthd"));
			}else
			{
				// An unknown type fails after the common values have already been set on the
				// definition.
				throw new RuntimeException("Field:"+fieldName+"不支持的FieldType:"+fieldType);
			}
		}	
	}
	
	/**
	 * Reads the parent table name and its comma-separated refFields list, kept in document order
	 * without trimming.
	 */
	private DBTableInfor.PTabRefInfo parsePTabRef(Element ptabEle)
	{
		DBTableInfor.PTabRefInfo ptab=new DBTableInfor.PTabRefInfo();
		
		ptab.setPTableName(ptabEle.getAttribute("name"));
		
		Element refFld=XmlUtil.getChildElement(ptabEle, "refFields");
		ptab.setChildRefFields(XmlUtil.getElementText(refFld).split(","));
		
		return ptab;
	}
	
	/**
	 * 通过一个资源找到对应的Document
	 * @param resourceName
	 * @throws SAXException 
	 * @throws IOException 
	 * @throws ParserConfigurationException 
	 */
	private Document getDocment(String resourceName) throws SAXException, IOException, ParserConfigurationException
	{
		// Blank names and missing resources return null with a warning on standard error instead
		// of throwing, and parseDocument then adds nothing.
		if(resourceName==null || "".equals(resourceName))
		{
			System.err.println("Warning：the config file of TableDefine is null!");
			return null;
		}else
		{
			InputStream is=this.getClass().getResourceAsStream(resourceName);
			if(is==null)
			{
				System.err.println("Warning：the config file \""+resourceName+"\" is not existent!");
				return null;
			}else
			{
				Document doc;
				try
				{
					doc=XmlUtil.getDocument(is);		
				}finally
				{
					// Closed in finally, so the stream is released even when parsing throws.
					is.close();   //关闭文件
				}
				return doc;
			}
		}
	}

	/**
	 * 重新从文件加载表定义<br>
	 * 表定义的加载分为两个过程；<br>
	 * 第一步：首先读入配置文件（通过setCfgFielName获取文档名），然后生成各种<code>XxDef</code>对象，<br>
	 * 并存入定义对象池（通过<code>dbObjPool</code>获取）中<br>
	 * 第二步：通过<code>genChildTabs()</code>方法生成所有的子表信息<br>
	 */
	public synchronized void reloadConfig()
	{
		// The inherited reload step runs before parsing, and the method is synchronized so two
		// reloads on this object cannot interleave their writes into the pool.
		super.reloadConfig();
		try {
			Document doc=getDocment(cfgFielName);  //得到文档
			parseDocument(doc);  //解析文档
			// Runs only after the root and all linked documents are parsed, so child tables are
			// derived from the complete pool.
			genChildTabs();
		} catch (IOException e) {
			// Checked exceptions are rethrown unchecked, stopping the reload at the first error;
			// definitions pooled before it are not removed here.
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	public String getCfgFielName() {
		return cfgFielName;
	}

	/**
	 * Takes effect on the next reloadConfig; nothing is reloaded here.
	 */
	public void setCfgFielName(String cfgFielName) {
		this.cfgFielName = cfgFielName;
	}
}
