/*
 * Turns an HSSF (.xls) cell style into a serializable description that can be written out again as
 * HTML or as a new workbook. getInstFromHSSFCellStyle reads alignment, wrapping, indent, number
 * format, fill colour and border codes from a POI style. findFontCheckSelf must run next to attach
 * the matching ReportFont. After that, getHtmlString can write a CSS class rule, and
 * createHSSFStyle can build an equivalent style in an export workbook. equals and hashCode look
 * only at visual properties, so styles read from different HSSF indexes but with the same look are
 * equal.
 */
package com.syvalor.report;

import java.io.Serializable;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

public class ReportStyle implements Serializable {
	private static final long serialVersionUID = 1L;
	/**活动可编辑单一单元格的样式，目的在于标识哪个单元格被选中*/	
	public static String ACTIVE_EDIT_CELL_STYLE = "border:1px solid #FF0000;background-color:#B8CFEE;";	
	/**已经被编辑单元格样式*/
	public static String EDITED_CELL_STYLE = "border:1px solid #0000FF;background-color:#FAEBD7;";
	/**被选中时的行的样式，目的在于标识哪个行被选中*/
	public static String SELECTED_ROW_STYLE = "background-color:#00FFFF;";	
	/**
	 * HSSF style index of the source style; getHtmlString uses it as the suffix of the CSS class
	 * name.
	 */
	private int id;
	private ReportFont repFont;
	private String bkColor;		//背景颜色.如：FFFFFF
	/**
	 * Starts as white in the factory and is replaced only when the source style has a fill whose
	 * palette colour exists.
	 */
	private short[] bkColorTriplet;	//HSSF背景颜色的RGB值
	/**
	 * Stays 0 when the source has no fill; createHSSFStyle reads 0 as "no background".
	 */
	private short bkColorIndex;	//HSSF背景颜色的索引
	private short hAlign;		//水平对齐
	private short vAlign;		//垂直对齐
	private boolean autoWrap;	//自动换行
	private String border;		//边框(上，下，左，右)  如：1,1,1,1
	/**
	 * Border style codes in top, bottom, left, right order. Only the factory fills this array, and
	 * both output methods index it.
	 */
	private short[] borderArr;	//边框样式代码(上，下，左，右)
	private short indention;	//缩进
	private String xlsFmt;		//Excel样式
	
	/** HSSF样式索引,使用“,”将这些索引分隔开 */
	transient String styleIndexs;
	public ReportFont getRepFont() {
		return repFont;
	}
	public void setRepFont(ReportFont repFont) {
		this.repFont = repFont;
	}
	public String getBkColor() {		
		return bkColor;
	}
	public void setBkColor(String bkColor) {
		this.bkColor = bkColor;
	}
	public short getHAlign() {
		return hAlign;
	}
	public void setHAlign(short align) {
		hAlign = align;
	}
	public short getVAlign() {
		return vAlign;
	}
	public void setVAlign(short align) {
		vAlign = align;
	}
	public boolean isAutoWrap() {
		return autoWrap;
	}
	public void setAutoWrap(boolean autoWrap) {
		this.autoWrap = autoWrap;
	}
	public String getBorder() {
		return border;
	}
	public void setBorder(String border) {
		this.border = border;
	}
	/**
	 * Copies each property from the POI style. Enum values are stored as their numeric codes, so
	 * the object does not hold POI enums. repFont is left unset.
	 */
	public static ReportStyle getInstFromHSSFCellStyle(HSSFCellStyle cellStyle, HSSFPalette palette){
		ReportStyle repStyle = new ReportStyle();
		repStyle.id = cellStyle.getIndex();
		// The index list ends with "," in the same form as the font index lists, so
		// findFontCheckSelf can match a whole entry by searching for ",index," in "," + list.
		repStyle.styleIndexs = cellStyle.getIndex() + ",";
		repStyle.indention = cellStyle.getIndention();
		repStyle.autoWrap = cellStyle.getWrapText();
		repStyle.xlsFmt = cellStyle.getDataFormatString();
		if (repStyle.xlsFmt == null) {
			repStyle.xlsFmt = "";
		}
		
		//默认背景色为白色
		repStyle.bkColorTriplet = new short[]{255,255,255};	
		// Only filled cells take the foreground colour. Unfilled cells keep white and a zero
		// index.
		if (cellStyle.getFillPatternEnum() != FillPatternType.NO_FILL) {			
			repStyle.bkColorIndex = cellStyle.getFillForegroundColor();
			HSSFColor color = palette.getColor(repStyle.bkColorIndex);
			// The palette may have no colour for this index; in that case the default white is
			// kept.
			if (color != null) {
				repStyle.bkColorTriplet = color.getTriplet();
			}
		}
		// Each channel from 0 to 255 is narrowed to one byte before hex conversion. getHtmlString
		// writes the result after '#' and compares it with "FFFFFF".
		byte bkColorBts[] = new byte[] {(byte)repStyle.bkColorTriplet[0],(byte)repStyle.bkColorTriplet[1],(byte)repStyle.bkColorTriplet[2]};
		repStyle.bkColor = ReportUtil.byteArrToHex(bkColorBts);
		
		repStyle.hAlign = cellStyle.getAlignmentEnum().getCode();
		repStyle.vAlign = cellStyle.getVerticalAlignmentEnum().getCode();
		short borderProperties[] = new short[4];
		repStyle.borderArr = borderProperties;
		borderProperties[0] = cellStyle.getBorderTopEnum().getCode();
		borderProperties[1] = cellStyle.getBorderBottomEnum().getCode();
		borderProperties[2] = cellStyle.getBorderLeftEnum().getCode();
		borderProperties[3] = cellStyle.getBorderRightEnum().getCode();
		// Same order as borderArr. For example, thin top and bottom borders only give "1,1,0,0".
		repStyle.border = borderProperties[0] + "," + borderProperties[1] + "," + borderProperties[2] + "," + borderProperties[3];
		return repStyle;
	}
	/**
	 * Matches on whole comma-terminated entries. For example, font index 3 gives "3,". An entry
	 * "13,3," becomes ",13,3," and contains ",3,", so it matches. An entry "13," becomes ",13,",
	 * which does not contain ",3,".
	 */
	public void findFontCheckSelf(List<ReportFont> fontList, List<?> styleList, HSSFCellStyle hssfCellStyle){
		String fontIndex = hssfCellStyle.getFontIndex() + ",";
		for (int i = 0; i < fontList.size(); i++) {
			ReportFont repFontTmp = fontList.get(i);
			if (("," + repFontTmp.fontIndexs).indexOf("," + fontIndex) != -1) {
				repFont = repFontTmp;
				break;
			}
		}
		
		// Fails loudly, because both output methods use repFont without a null check.
		if (repFont == null) {
			throw new RuntimeException("not found the index(" + fontIndex + ") of font!");
		}
	}
	public short[] getBkColorTriplet() {
		return bkColorTriplet;
	}
	public void setBkColorTriplet(short[] bkColorTriplet) {
		this.bkColorTriplet = bkColorTriplet;
	}
	/**
	 * id, bkColorIndex, bkColorTriplet and borderArr are not compared. The compared fields must be
	 * non-null, as they are after the factory and a successful font lookup.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof ReportStyle) {
			ReportStyle another = (ReportStyle)obj;
			return repFont.equals(another.repFont) && bkColor.equals(another.bkColor) && hAlign == another.hAlign 
				&& vAlign == another.vAlign && autoWrap == another.autoWrap && border.equals(another.border) 
				&& indention == another.indention && xlsFmt.equals(another.xlsFmt);
		}
		return false;
	}
	public int hashCode() {
		// Sums the same fields that equals compares, so styles that are equal get equal hash
		// codes.
		return repFont.hashCode() + bkColor.hashCode() + hAlign + vAlign + (autoWrap?1:0) + border.hashCode() + indention + xlsFmt.hashCode();
	}
	public short getBkColorIndex() {
		return bkColorIndex;
	}
	public void setBkColorIndex(short bkColorIndex) {
		this.bkColorIndex = bkColorIndex;
	}
	/**
	 * Appends one CSS rule whose selector is repId_id. For example, repId "r1" and id 5 give
	 * ".r1_5 {...}".
	 */
	public void getHtmlString(StringBuffer sbf, String repId) {
		sbf.append(".").append(repId).append("_").append(id);
		sbf.append(" {overflow:hidden;");	//超出部分不显示
		sbf.append("text-align:");
		switch (HorizontalAlignment.forInt(hAlign)) {
		case LEFT:
			sbf.append("left");
			break;
		case CENTER:
			sbf.append("center");
			break;
		case RIGHT:
			sbf.append("right");
			break;
		case JUSTIFY:
			sbf.append("justify");
			break;
		default:
			break;
		}
		sbf.append(";vertical-align:");
		switch (VerticalAlignment.forInt(vAlign)) {
		case TOP:
			sbf.append("top");
			break;
		case CENTER:
			sbf.append("middle");
			break;
		case BOTTOM:
			sbf.append("bottom");
			break;
		default:
			break;
		}
		if (indention > 0) {
			// Each indent level becomes 20px. For example, an indention of 2 gives
			// padding-left:40px.
			sbf.append(";padding-left:").append(indention*20).append("px;");
		}
		sbf.append(";font-family:").append(repFont.getName());
		// The stored font size is divided by 20, so a size of 220 becomes 11pt.
		sbf.append(";font-size:").append(repFont.getSize()/20).append("pt");
		sbf.append(";color:#").append(repFont.getColor());
		sbf.append(";font-weight:").append(repFont.isBold()?"bold":"normal");
		sbf.append(";font-style:").append(repFont.isItalic()?"italic":"normal");
		// Without wrapping, text stays on one line and overflow:hidden clips it.
		sbf.append(";word-break:").append(autoWrap? "normal" : "keep-all");
		sbf.append(";white-space:").append(autoWrap? "normal" : "nowrap");
		 String borderDir[] = new String[]{"top", "bottom", "left", "right"};
		 // borderDir follows borderArr's order. Only thin, medium and thick map to 1px, 2px and
		 // 3px; other border styles draw nothing.
		 for (int i = 0; i < borderArr.length; i ++) {
			 switch (BorderStyle.valueOf(borderArr[i])) {
			 	case THIN:
			 		sbf.append(";border-").append(borderDir[i]).append(":1px solid black");
			 		break;
			 	case MEDIUM:
			 		sbf.append(";border-").append(borderDir[i]).append(":2px solid black");
			 		break;
			 	case THICK:
			 		sbf.append(";border-").append(borderDir[i]).append(":3px solid black");
			 		break;
			 	default:
			 		break;
			 }
		 }
		 
		// A white background is left out, so the page background shows through.
		if (!"FFFFFF".equals(bkColor)) {
			sbf.append(";background-color:#").append(bkColor).append(";");
		} else {
			sbf.append(";");
		}

		// Ends each rule with CRLF, so many rules can be appended into one buffer.
		sbf.append("}\r\n");
	}
	/**
	 * Creates a new cell style in the export workbook on every call. The font comes from the
	 * context, keyed by repFont.
	 */
	public void createHSSFStyle(ReportExportXlsContext repXlsContext) {
		HSSFWorkbook workBook = repXlsContext.getWorkBook();
		HSSFCellStyle hssfCellStyle = workBook.createCellStyle();	//创建普通样式
		hssfCellStyle.setAlignment(HorizontalAlignment.forInt(hAlign));
		hssfCellStyle.setVerticalAlignment(VerticalAlignment.forInt(vAlign));
		if (indention > 0) {
			hssfCellStyle.setIndention(indention);
		}
		hssfCellStyle.setFont(repXlsContext.getHSSFFont(repFont));
		hssfCellStyle.setBorderTop(BorderStyle.valueOf(borderArr[0]));
		hssfCellStyle.setBorderBottom(BorderStyle.valueOf(borderArr[1]));
		hssfCellStyle.setBorderLeft(BorderStyle.valueOf(borderArr[2]));
		hssfCellStyle.setBorderRight(BorderStyle.valueOf(borderArr[3]));
		hssfCellStyle.setWrapText(autoWrap);
		HSSFDataFormat fmt = repXlsContext.getHssfFormat();
		// getFormat returns the index of an existing format string, or adds the string and returns
		// its new index. The factory stores "" when the source style has no format.
		hssfCellStyle.setDataFormat(fmt.getFormat(xlsFmt));
		
		// Index 0 stands for "no fill", which matches what the factory leaves for unfilled source
		// styles.
		if (bkColorIndex != 0) {
			hssfCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    		hssfCellStyle.setFillForegroundColor(bkColorIndex);	
		}
		// Records this description with the HSSF style just built. Because of equals, another
		// description with the same look maps to the same key.
		repXlsContext.putStyle(this, hssfCellStyle);	//缓存样式
	}
	public short getIndention() {
		return indention;
	}
	public void setIndention(short indention) {
		this.indention = indention;
	}
	public String getXlsFmt() {
		return xlsFmt;
	}
	public void setXlsFmt(String xlsFmt) {
		this.xlsFmt = xlsFmt;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
}
