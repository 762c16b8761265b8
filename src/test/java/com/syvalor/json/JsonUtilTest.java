package com.syvalor.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.syvalor.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.w3c.dom.Document;

public class JsonUtilTest {

	public static class Item {
		private String name;
		private int qty;
		private List<Item> parts;

		public Item() {
		}

		Item(String name, int qty) {
			this.name = name;
			this.qty = qty;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getQty() {
			return qty;
		}

		public void setQty(int qty) {
			this.qty = qty;
		}

		public List<Item> getParts() {
			return parts;
		}

		public void setParts(List<Item> parts) {
			this.parts = parts;
		}
	}

	private static String toJson(Object obj) throws Exception {
		StringWriter sw = new StringWriter();
		JsonUtil.toJsonFromObject(sw, obj);
		return sw.toString();
	}

	@Test
	public void writeBeanMapListArray() throws Exception {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("a", 1);
		map.put("s\"", "q\"\n");
		map.put("list", Arrays.asList(new Object[] { true, null }));
		map.put("item", new Item("pen", 2));
		assertEquals("{\"a\":1,\"s\\\"\":\"q\\\"\\n\",\"list\":[true,null],\"item\":{\"name\":\"pen\",\"parts\":null,\"qty\":2}}",
				toJson(map));
		assertEquals("[\"x\",2,{},[\"y\"]]", toJson(new Object[] { "x", 2, new LinkedHashMap<String, Object>(), new String[] { "y" } }));

		StringWriter pretty = new StringWriter();
		JsonUtil.toPrettyJson(pretty, JsonUtil.parseJson("{\"a\":[1,2],\"b\":{\"c\":\"d\"}}"), null, 2, 0, ' ');
		assertEquals("{\r\n  \"a\": [\r\n    1,\r\n    2\r\n  ],\r\n  \"b\": {\"c\": \"d\"}\r\n}", pretty.toString());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void parseToMapsAndLists() {
		Map<String, Object> map = (Map<String, Object>) JsonUtil
				.parseJson("{a:1, 'b':[true,null,\"x\"], \"c\":{\"d\":2.5}}");
		assertEquals(1, ((Number) map.get("a")).intValue());
		assertEquals(Arrays.asList(true, null, "x"), map.get("b"));
		assertEquals(2.5, ((Number) ((Map<String, Object>) map.get("c")).get("d")).doubleValue(), 0);
		assertEquals(Arrays.asList(1, "a"), JsonUtil.parseJson("[1,'a']"));
		try {
			JsonUtil.parseJson("{a:");
			fail();
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void parseToBeans() {
		Item item = JsonUtil.parseJsonToBean("{name:'pen',qty:'3',parts:[{name:'cap'}],x:1}", Item.class);
		assertEquals("pen", item.getName());
		assertEquals(3, item.getQty());
		assertEquals("cap", item.getParts().get(0).getName());

		List<Item> items = JsonUtil.parseJsonToBean("[{\"name\":\"a\",\"qty\":1},{\"name\":\"b\",\"qty\":2}]",
				new TypeReference<List<Item>>() {
				});
		assertEquals(2, items.size());
		assertEquals("b", items.get(1).getName());
		assertEquals(2, items.get(1).getQty());
		assertEquals(1, JsonUtil.parseJsonToBean("['a','a']", new TypeReference<Set<String>>() {
		}).size());
	}

	@Test
	public void writeXmlDocument() throws Exception {
		String xml = "<root id=\"r1\"><name>abc</name><v>12</v><v>x</v><e a=\"1\">t</e></root>";
		Document doc = XmlUtil.getDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals("{\"root\":{\"@id\":\"r1\",\"name\":\"abc\",\"v\":[12,\"x\"],\"e\":{\"@a\":1,\"#text\":\"t\"}}}",
				toJson(doc));
		// the same document read without namespace awareness
		doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals("{\"root\":{\"@id\":\"r1\",\"name\":\"abc\",\"v\":[12,\"x\"],\"e\":{\"@a\":1,\"#text\":\"t\"}}}",
				toJson(doc));
	}
}
