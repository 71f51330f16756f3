/*
 * Reads an update description from an XML stream by walking pull-parser events and copying the
 * text of the version, url, description and versionCode elements into one UpdateInfo.
 */
package cn.velsazo.security.parser;

import android.util.Xml;

import cn.velsazo.security.entity.UpdateInfo;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * 用于从服务器获取XML中解析版本信息  
 *
 */
public class UpdateInfoParser {

    private UpdateInfoParser() {}

    public static UpdateInfo getUpdateInfo(InputStream is) throws Exception {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(is, "utf-8");

        int type = xmlPullParser.getEventType();
        UpdateInfo updateInfo = new UpdateInfo();

        // Tag names match case-insensitively at any depth. A repeated tag overwrites the earlier
        // value, and absent tags leave their fields as the new UpdateInfo had them. nextText
        // leaves the parser on the end tag, so the following next() continues after the element.
        while (type != XmlPullParser.END_DOCUMENT) {
            switch (type) {
                case XmlPullParser.START_TAG :
                    if ("version".equalsIgnoreCase(xmlPullParser.getName())) {
                        updateInfo.setVersion(xmlPullParser.nextText());
                    } else if ("url".equalsIgnoreCase(xmlPullParser.getName())) {
                        updateInfo.setUrl(xmlPullParser.nextText());
                    } else if ("description".equalsIgnoreCase(xmlPullParser.getName())) {
                        updateInfo.setDescription(xmlPullParser.nextText());
                    } else if ("versionCode".equalsIgnoreCase(xmlPullParser.getName())) {
                        updateInfo.setVersionCode(xmlPullParser.nextText());
                    }
                    break;
            }
            type = xmlPullParser.next();
        }
        return updateInfo;
    }

}
