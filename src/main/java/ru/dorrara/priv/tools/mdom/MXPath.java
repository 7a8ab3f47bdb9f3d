package ru.dorrara.priv.tools.mdom;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.dorrara.priv.tools.dcont.DCont;
import ru.dorrara.priv.tools.dcont.DContError;

/**
 * XPath утилита
 */
public class MXPath {

    // XPath
    private XPath m_xpath = null;
    // Кешируем выражения <expr,XPathExpression>
    private HashMap<String, XPathExpression> m_expressions = new HashMap<String, XPathExpression>();
    // хранится единственный экземпляр
    private static MXPath m_mXPath = null;

    
    /**
     * Сохраняем XPathExpression
     */
    public synchronized void setExpr(String expr) throws XPathExpressionException {
        XPathExpression xpExpr = null;
        // Создаём XPath
        initXPath();

        // Compiles only on first use of a string; a compile error propagates as
        // XPathExpressionException and nothing is cached.
        if (!m_expressions.containsKey(expr)) {
            xpExpr = m_xpath.compile(expr);
            m_expressions.put(expr, xpExpr);
        }
    }



    /**
     * Единственный экземпляр класса
     */
    public static synchronized MXPath instance(){
        // Lazy creation is guarded by the synchronized method, and the HashMap cache and the XPath
        // behind it by the synchronized methods that use them.
        if (m_mXPath==null) {
            m_mXPath = new MXPath();
        }
        return m_mXPath;
    }


    /**
     * Safe метод получения XPathExpression
     */
    public synchronized XPathExpression getExpr(String expr) {
        XPathExpression xpExpr = null;
        // Создаём XPath
        initXPath();

        try {
            if (!m_expressions.containsKey(expr)) {
                xpExpr = m_xpath.compile(expr);
                m_expressions.put(expr, xpExpr);    }
        } catch (XPathExpressionException ex) {
            // Unlike setExpr, a bad expression here becomes the unchecked DContError, and the
            // original exception is not attached.
            throw new DContError("Ошибка компиляции выражения");
        }

        xpExpr = m_expressions.get(expr);

        return xpExpr;
    }

    /**
     * Создаёт экземпляр XPath и возвращает его
     */
    protected synchronized XPath getXPath() {
        // Создаём XPath
        initXPath();

        return m_xpath;
    }

    /**
     * Инициализация XPath
     */
    protected void initXPath() {
        // A new factory and XPath are built on every call, even though compiled expressions are
        // cached; the cache itself lives on this object.
        XPathFactory factory = XPathFactory.newInstance();
        m_xpath = factory.newXPath();
    }


    /**
     * Select запрос <br/>
     * Вернёт List объектов.
     */
    public ArrayList<DCont> select(Node node, String expr) throws XPathExpressionException,ParserConfigurationException {
        ArrayList<DCont> array = new ArrayList<DCont>();
        XPathExpression xPathExpr = null;
        NodeList nList = null;
        int count = 0;

        xPathExpr = getExpr(expr);
        if (xPathExpr != null) {
            // Evaluating as NODESET means an expression yielding a string or number fails with
            // XPathExpressionException.
            nList = (NodeList) xPathExpr.evaluate(node, XPathConstants.NODESET);
            if (nList != null) {
                count = nList.getLength();
                for (int i = 0; i < count; i++) {
                    // Each result node is wrapped as MDom in document order; no matches gives an
                    // empty list, never null.
                    array.add(new MDom(nList.item(i)));
                }
            }
        }

        return array;
    }

    /**
     * Select запрос <br/>
     * Вернёт NodeList
     */
    public NodeList selectNodeList(Node node, String expr) throws XPathExpressionException,ParserConfigurationException {
        XPathExpression xPathExpr = null;
        NodeList nList = null;

        xPathExpr = getExpr(expr);
        if (xPathExpr != null) {
            nList = (NodeList) xPathExpr.evaluate(node, XPathConstants.NODESET);
        }

        // Null only if no expression was obtained; otherwise the evaluated node set, possibly
        // empty.
        return nList;
    }
}
