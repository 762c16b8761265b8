/*
 * Describes a cell font as a name, a height, an RGB color and a bit-packed style, and converts it
 * to and from POI HSSF fonts. getInstFromHSSFFont reads an existing workbook font and its palette
 * color. createHSSFFont builds a new workbook font from this description and registers it in the
 * export context. Equality and hash use the color text, name, size and style but not colorIndex,
 * so fonts with different palette indices showing the same RGB compare equal.
 */
package com.syvalor.report;

import java.io.Serializable;

import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;

public class ReportFont implements Serializable{
	private static final long serialVersionUID = 1L;
	private String color;
	/**
	 * RGB components taken from the palette entry.
	 */
	private short[] colorTriplet;
	private short colorIndex;
	private String name;
	private short size;
	/**
	 * Bit 0 is bold and bit 1 is italic; for example, 3 means both.
	 */
	private int style;

	/**
	 * Workbook font index followed by a comma, set only by getInstFromHSSFFont; transient, so it
	 * is not serialized.
	 */
	transient String fontIndexs;
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public short getSize() {
		return size;
	}
	public void setSize(short size) {
		this.size = size;
	}
	public int getStyle() {
		return style;
	}
	public void setStyle(int style) {
		this.style = style;
	}
	public boolean isBold() {
		if(((style>>0)&1) == 1){
			return true;
		}
		return false;
	}
	public boolean isItalic() {
		if(((style>>1)&1) == 1){
			return true;
		}
		return false;
	}
	/**
	 * The color comes from the palette entry for the font's color index, and a missing entry falls
	 * back to a zero triplet. The height is kept in POI's font-height unit, which createHSSFFont
	 * passes back unchanged.
	 */
	public static ReportFont getInstFromHSSFFont(HSSFFont font,HSSFPalette palette){
		ReportFont repFont = new ReportFont();
		repFont.fontIndexs = "" + font.getIndex()+",";

		repFont.colorIndex = font.getColor();
		HSSFColor color = palette.getColor(repFont.colorIndex);
		if(color !=null){
			repFont.colorTriplet = color.getTriplet();
		}else{
			repFont.colorTriplet = new short[3];
		}
		// The byte casts keep the low eight bits of each component, so 255 becomes -1 with the
		// same bit pattern for the hex conversion.
		byte[] bytes = new byte[]{(byte)repFont.colorTriplet[0],(byte)repFont.colorTriplet[1],(byte)repFont.colorTriplet[2]};
		repFont.color = ReportUtil.byteArrToHex(bytes);

		repFont.name = font.getFontName();
		repFont.size = font.getFontHeight();
		repFont.style = 0;
		if(font.getBold()){
			repFont.style |= 1;
		}
		if(font.getItalic()){
			repFont.style |= (1<<1);
		}
		return repFont;
	}
	public short[] getColorTriplet() {
		return colorTriplet;
	}
	public void setColorTriplet(short[] colorTriplet) {
		this.colorTriplet = colorTriplet;
	}
	public boolean equals(Object obj){
		if(this == obj){
			return true;
		}else if(obj instanceof ReportFont){
			ReportFont another = (ReportFont)obj;
			if(color.equals(another.color) && name.equals(another.name) && size== another.size && style == another.style){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	public int hashCode(){
		return color.hashCode() + name.hashCode() + size + style;
	}
	public short getColorIndex() {
		return colorIndex;
	}
	public void setColorIndex(short colorIndex) {
		this.colorIndex = colorIndex;
	}
	/**
	 * Uses colorIndex, not the color text, for the new font's color. Each call adds a new font to
	 * the workbook, and the context map then returns it for this font or any equal one.
	 */
	public void createHSSFFont(ReportExportXlsContext repXlsContext) {

		HSSFWorkbook workBook = repXlsContext.getWorkBook();
		HSSFFont hssfFont = workBook.createFont();
		hssfFont.setColor(colorIndex);
		hssfFont.setFontName(name);
		hssfFont.setFontHeight(size);
		if (isBold()) {
			hssfFont.setBold(true);
		}
		if (isItalic()) {
			hssfFont.setItalic(true);
		}

		repXlsContext.putFont(this, hssfFont);
	}

}
