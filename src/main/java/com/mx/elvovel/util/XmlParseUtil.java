/*
 * Walks the asset with a fresh pull parser per call, remembering the id of the last province start
 * tag so every matched element gets its enclosing province id; parseProvince and parseCity differ
 * only in which tag becomes a row.
 */
package com.mx.elvovel.util;

import android.content.Context;
import android.util.Xml;

import com.mx.elvovel.bean.ProvinceCityInfo;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the province/city list from assets/province_city.xml:
 * &lt;province id name&gt;&lt;city name/&gt;...&lt;/province&gt;. A city's pId is the id of the province around it.
 */
public class XmlParseUtil {

	private static final String FILE = "province_city.xml";

	/**
	 * 省份列表, with province and pId set.
	 */
	public static List<ProvinceCityInfo> parseProvince(Context context) {
		return parse(context, "province");
	}

	/**
	 * 城市列表 in file order, with city and pId set.
	 */
	public static List<ProvinceCityInfo> parseCity(Context context) {
		return parse(context, "city");
	}

	private static List<ProvinceCityInfo> parse(Context context, String tag) {
		List<ProvinceCityInfo> list = new ArrayList<ProvinceCityInfo>();
		InputStream is = null;
		try {
			is = context.getAssets().open(FILE);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			// pId stays null for any element before the first province.
			String pId = null;
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e != XmlPullParser.START_TAG) {
					continue;
				}
				// Checked before the tag match, so a province row carries its own id as pId.
				if ("province".equals(parser.getName())) {
					pId = parser.getAttributeValue(null, "id");
				}
				if (tag.equals(parser.getName())) {
					ProvinceCityInfo info = new ProvinceCityInfo();
					info.setpId(pId);
					if ("province".equals(tag)) {
						info.setProvince(parser.getAttributeValue(null, "name"));
					} else {
						info.setCity(parser.getAttributeValue(null, "name"));
					}
					list.add(info);
				}
			}
		} catch (Exception e) {
			// On a read or parse error the rows gathered so far are still returned.
			LogUtil.e("parse() e:" + e.toString());
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
		}
		// Never null; an asset that cannot be opened gives an empty list.
		return list;
	}
}
