package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.MCKey;
import kd.bos.dc.utils.MCApiUtil;

/**
 * Reads accounts from XML whose attributes carry the management centre's keys (MCKey), for example:
 * <pre>
 * &lt;datasources&gt;
 *   &lt;account tenantid="t1" datacenterid="a1" datacentername="test"&gt;
 *     &lt;instance routekey="basedata" readonly="0" dbtype="MySQL" dbip="127.0.0.1" dbport="3306"
 *         dbinsatnce="test" dbuser="root" dbpassword=""&gt;
 *       &lt;property name="connectionTimeout" value="10000"&gt;&lt;/property&gt;
 *     &lt;/instance&gt;
 *   &lt;/account&gt;
 * &lt;/datasources&gt;
 * </pre>
 * Names are matched without regard to case. The properties of an instance become its default
 * properties.
 */
public class XMLConfigureDataSourceParser implements ConfiguredDataSourceParser {

    private final Document document;

    public XMLConfigureDataSourceParser(Document document) {
        this.document = document;
    }

    @Override
    public List<Account> parse() {
        List<Account> accounts = new ArrayList<>();
        for (Element accountElement : document.select("account")) {
            Map<String, Object> accountMap = attributes(accountElement);
            List<Map<String, Object>> instances = new ArrayList<>();
            for (Element instanceElement : accountElement.select("instance")) {
                Map<String, Object> instanceMap = attributes(instanceElement);
                Map<String, Object> properties = new TreeMap<>();
                for (Element property : instanceElement.select("property")) {
                    properties.put(property.attr("name"), property.attr("value"));
                }
                instanceMap.put(MCKey.KEY_DATACENTER_DBKEY_DEFAUT_PROPERTIES, properties);
                instances.add(instanceMap);
            }
            accountMap.put(MCKey.KEY_SANDBOX_DBKEY_INSTANCELIST, instances);
            accounts.add(MCApiUtil.getAccount(accountMap));
        }
        return accounts;
    }

    private static Map<String, Object> attributes(Element element) {
        Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Attribute attribute : element.attributes()) {
            map.put(attribute.getKey(), attribute.getValue());
        }
        return map;
    }
}
