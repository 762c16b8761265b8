package com.syvalor.web.example.json;

/** JSON body of the calculator controllers. */
public class Numbers {
	private int a;
	private int b;
	private String label;

	public int getA() {
		return a;
	}

	public void setA(int a) {
		this.a = a;
	}

	public int getB() {
		return b;
	}

	public void setB(int b) {
		this.b = b;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
