/*
 * Builds a parser from configuration text: setText must come first, then build parses the text
 * with Jsoup and wraps the document in the XML parser.
 */
package kd.bos.db.datasource;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public final class ConfiguredDataSourceParserBuilder {

    private String text;

    public ConfiguredDataSourceParserBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public ConfiguredDataSourceParser build() {
        Document document = Jsoup.parse(text);
        return new XMLConfigureDataSourceParser(document);
    }
}
