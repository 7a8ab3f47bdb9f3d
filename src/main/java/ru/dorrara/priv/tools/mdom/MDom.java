/*
 * Wraps one DOM node as a DCont, so edits through any wrapper change the tree that all wrappers of
 * that document share. Documents are parsed by a DocumentBuilder that is not namespace aware, and
 * load replaces the wrapped node with the new root element. The path methods e and a walk child
 * elements, reuse the last match and create what is missing, and return a new MDom each time.
 * setVal and setCData rewrite text children, and the typed getters read the text content and pass
 * it to the DCont converters. Queries go to the shared MXPath instance, and output goes through a
 * new DomWriter on each call.
 */
package ru.dorrara.priv.tools.mdom;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.dorrara.priv.tools.dcont.DCont;
import ru.dorrara.priv.tools.dcont.DContError;
import ru.dorrara.priv.tools.writer.DomWriter;

/**
 * Реализация универсального контейнера данных DCont над DOM (org.w3c.dom)
 */
public class MDom extends DCont {

  /**
   * Узел DOM, который представляет контейнер
   */
  protected Node m_node;

  /**
   * Пользовательские объекты контейнера, с узлом DOM не связаны
   */
  protected HashMap<String, Object> m_userData = new HashMap<String, Object>();

  /**
   * Новый документ с корневым элементом {@link DCont#getDefRootName()}
   */
  public MDom() {
    // The no-argument form makes an empty document with one root element named by getDefRootName;
    // a ParserConfigurationException becomes an unchecked DContError.
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      // appendChild returns the element it added, so the wrapper holds the root element rather
      // than the Document.
      m_node = doc.appendChild(doc.createElement(getDefRootName()));
    } catch (ParserConfigurationException ex) {
      throw new DContError("Ошибка создания документа", ex);
    }
  }

  /**
   * Контейнер для заданного узла
   */
  public MDom(Node node) {
    // The node is stored as given, not copied, so changes made through this wrapper show in every
    // other wrapper of the same tree.
    m_node = node;
  }

  @Override
  public Object getNode() {
    return m_node;
  }

  @Override
  public void remove() {
    // In DOM an attribute has no parent node, so it is detached through its owner element; an
    // attribute without an owner, or any other node without a parent, is left as is.
    if (m_node instanceof Attr) {
      Element owner = ((Attr) m_node).getOwnerElement();
      if (owner != null) {
        owner.removeAttributeNode((Attr) m_node);
      }
    } else if (m_node.getParentNode() != null) {
      m_node.getParentNode().removeChild(m_node);
    }
  }

  @Override
  public void removeChildren(String... names) {
    List<String> list = Arrays.asList(names);
    // Besides the named children, this drops every child whose text content is blank:
    // whitespace-only text nodes, empty elements and elements holding only whitespace. For
    // example, removeChildren("x") on <r>\n<x>1</x><y>2</y><z/></r> leaves <r><y>2</y></r>.
    removeChildrenIf(child -> list.contains(child.getNodeName()) || child.getTextContent().isBlank());
  }

  /**
   * Удаляет дочерние узлы, для которых выполняется условие
   */
  protected void removeChildrenIf(Predicate<Node> condition) {
    Node child = m_node.getFirstChild();
    while (child != null) {
      // The next sibling is read before removal because a removed node has no siblings, and
      // reading it afterwards would end the loop early.
      Node next = child.getNextSibling();
      if (condition.test(child)) {
        m_node.removeChild(child);
      }
      child = next;
    }
  }

  @Override
  public short getNodeType() {
    return m_node.getNodeType();
  }

  @Override
  public String getName() {
    // CDATA sections are Text nodes too, so both report "#TEXT" instead of the DOM names "#text"
    // and "#cdata-section".
    return m_node instanceof Text ? "#TEXT" : m_node.getNodeName();
  }

  /**
   * MDom - один узел, а не DOM-список, поэтому 0
   */
  @Override
  public int getIndex() {
    return 0;
  }

  // ----------------------------------------------------------------
  // Загрузка: без учета пространств имен, контейнер становится корневым элементом
  // ----------------------------------------------------------------

  @Override
  public void load(File f) {
    // The file URI becomes the system id, so the parser opens the file itself and takes the
    // charset from its bytes and declaration.
    load(new InputSource(f.toURI().toString()));
  }

  @Override
  public void load(InputSource src) {
    try {
      // A new builder is made on each call. The factory default is not namespace aware, so xmlns
      // stays an ordinary attribute and names keep any prefix. The wrapper switches to the new
      // root and lets go of its old node, but its user data is kept.
      m_node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(src).getDocumentElement();
    } catch (ParserConfigurationException | SAXException | IOException ex) {
      throw new DContError("Ошибка разбора XML", ex);
    }
  }

  @Override
  public void load(InputStream in) {
    load(new InputSource(in));
  }

  @Override
  public void load(String inname) {
    // The string is a file path; XML text goes through loadXml instead.
    load(new File(inname));
  }

  @Override
  public void loadXml(String str) {
    // UTF-8 is used when no charset is given.
    loadXml(str, "UTF-8");
  }

  /**
   * Строка переводится в байты заданной кодировки и разбирается в ней, независимо от кодировки в
   * заголовке строки
   */
  @Override
  public void loadXml(String str, String enc) {
    try {
      // For an unknown charset name, getBytes throws UnsupportedEncodingException, which is an
      // IOException, so it becomes a DContError just like a parse failure.
      InputSource src = new InputSource(new ByteArrayInputStream(str.getBytes(enc)));
      src.setEncoding(enc);
      load(src);
    } catch (IOException ex) {
      throw new DContError("Ошибка разбора XML", ex);
    }
  }

  // ----------------------------------------------------------------
  // Маршруты: только дочерние элементы, последний из одноименных, недостающие создаются
  // ----------------------------------------------------------------

  @Override
  public DCont a(String attr) {
    // The text after the last slash is the attribute name and the part before it is an element
    // path: "build/finalName/lang" gives the path "build/finalName" and the name "lang". Without a
    // slash, i is -1, the whole text is the name, and the attribute belongs to this node, which
    // must then be an element.
    int i = attr.lastIndexOf('/');
    Element el = (Element) (i < 0 ? m_node : ((MDom) e(attr.substring(0, i))).m_node);
    String name = attr.substring(i + 1);
    // A missing attribute is created empty, so a() always returns an attribute node that setVal
    // can fill.
    if (!el.hasAttribute(name)) {
      el.setAttribute(name, "");
    }
    return new MDom(el.getAttributeNode(name));
  }

  @Override
  public DCont e(String path) {
    Node node = m_node;
    // Empty segments are skipped, so "/a//b" walks like "a/b", and an empty path returns a new
    // wrapper of this node.
    for (String name : path.split("/")) {
      if (name.isEmpty()) {
        continue;
      }
      Node found = null;
      // The scan never breaks, so among same-named child elements the last one wins; only direct
      // children are examined.
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
          found = child;
        }
      }
      // A missing step is appended as the last child, so even a read through e() can add elements
      // to the tree.
      node = found != null ? found : node.appendChild(document(node).createElement(name));
    }
    return new MDom(node);
  }

  /**
   * Возвращает i-й (с нуля) дочерний элемент, или null, если его нет
   */
  @Override
  public DCont e(int i) {
    // "*" selects child elements only, so text nodes do not count toward the index; a negative or
    // too large index gives null.
    ArrayList<DCont> children = select("*");
    return i >= 0 && i < children.size() ? children.get(i) : null;
  }

  /**
   * Добавляет новый дочерний элемент с заданным именем и возвращает его
   */
  @Override
  public DCont appendChild(String xpath) {
    // The argument is used as the element name, not evaluated as XPath, and a new element is added
    // even when one with that name already exists.
    return new MDom(m_node.appendChild(document(m_node).createElement(xpath)));
  }

  // ----------------------------------------------------------------
  // Значения
  // ----------------------------------------------------------------

  @Override
  public void setCData(Object v) {
    setText(v, true);
  }

  @Override
  public void setVal(Object v) {
    setText(v, false);
  }

  /**
   * Заменяет текст элемента (значение атрибута или текстового узла) на v
   */
  protected void setText(Object v, boolean cdata) {
    String text = v == null ? null : v.toString();
    // Attributes and text nodes take the value directly, and null becomes an empty value there; on
    // an element, null leaves no text at all.
    if (m_node.getNodeType() != Node.ELEMENT_NODE) {
      m_node.setNodeValue(text == null ? "" : text);
      return;
    }
    // All Text children go, CDATA sections included, while child elements stay, so the new text
    // lands after them: <a>x<b/>y</a> with setVal("z") becomes <a><b/>z</a>.
    removeChildrenIf(child -> child instanceof Text);
    if (text != null) {
      Document doc = document(m_node);
      m_node.appendChild(cdata ? doc.createCDATASection(text) : doc.createTextNode(text));
    }
  }

  @Override
  public Object getVal() {
    // Text content joins the text of all descendants, so for an element with children the result
    // is their combined text, whitespace included.
    return m_node.getTextContent();
  }

  @Override
  public Object value() {
    return getVal();
  }

  @Override
  public void setUserData(Object o) {
    setUserData(DEF_USER_DATA_KEY, o);
  }

  @Override
  public void setUserData(String key, Object o) {
    // User data lives in this wrapper, not on the DOM node. Because e() and a() return new
    // wrappers, data set through one wrapper is not seen through another wrapper of the same node.
    m_userData.put(key, o);
  }

  @Override
  public Object getUserData() {
    return getUserData(DEF_USER_DATA_KEY);
  }

  @Override
  public Object getUserData(String key) {
    return m_userData.get(key);
  }

  // ----------------------------------------------------------------
  // Конвертация данных
  // ----------------------------------------------------------------

  @Override
  public String asStr() {
    // The text content is returned as a String without trimming.
    return (String) getVal();
  }

  @Override
  public int asInt() {
    return convertToInt(getVal());
  }

  @Override
  public long asLong() {
    return convertToLong(getVal());
  }

  @Override
  public short asShort() {
    return convertToShort(getVal());
  }

  @Override
  public float asFloat() {
    return convertToFloat(getVal());
  }

  @Override
  public double asDouble() {
    return convertToDouble(getVal());
  }

  @Override
  public BigDecimal asBigDecimal() {
    return convertToBigDecimal(getVal());
  }

  @Override
  public BigInteger asBigInteger() {
    // toBigInteger drops the fraction, so "12.9" gives 12.
    return asBigDecimal().toBigInteger();
  }

  @Override
  public Date asDate() {
    return convertToDate(getVal());
  }

  @Override
  public java.sql.Date asSqlDate() {
    return convertToSqlDate(getVal());
  }

  @Override
  public Integer toInt() {
    // Only a failing conversion gives null; blank text still becomes 0, because convertToInt maps
    // blank to zero.
    return orNull(this::asInt);
  }

  @Override
  public Long toLong() {
    return orNull(this::asLong);
  }

  @Override
  public Double toDouble() {
    return orNull(this::asDouble);
  }

  @Override
  public BigDecimal toBigDecimal() {
    return orNull(this::asBigDecimal);
  }

  @Override
  public BigInteger toBigInteger() {
    return orNull(this::asBigInteger);
  }

  @Override
  public Date toDate() {
    return orNull(this::asDate);
  }

  @Override
  public java.sql.Date toSqlDate() {
    return orNull(this::asSqlDate);
  }

  /**
   * Значение, или null, если оно не приводится
   */
  protected static <T> T orNull(Supplier<T> conversion) {
    try {
      // Any RuntimeException from the conversion yields null, so for the date variants a bad value
      // and a blank one look the same to callers.
      return conversion.get();
    } catch (RuntimeException ex) {
      return null;
    }
  }

  // ----------------------------------------------------------------
  // Запросы
  // ----------------------------------------------------------------

  @Override
  public ArrayList<DCont> select(String xpath) {
    try {
      // All queries share the MXPath instance, and its checked exceptions become an unchecked
      // DContError.
      return MXPath.instance().select(m_node, xpath);
    } catch (XPathExpressionException | ParserConfigurationException ex) {
      throw new DContError("Ошибка выполнения XPath-запроса", ex);
    }
  }

  /**
   * Возвращает то, что выбирает XPath-запрос (или список имен через |); пустой список, если ничего
   */
  @Override
  public MDomList list(String namelist) {
    return new MDomList(select(namelist));
  }

  @Override
  public ArrayList<DCont> attributes() {
    // In DOM only elements have an attribute map, so any other node gives null rather than an
    // empty list.
    NamedNodeMap attrs = m_node.getAttributes();
    if (attrs == null) {
      return null;
    }
    ArrayList<DCont> list = new ArrayList<DCont>();
    for (int i = 0; i < attrs.getLength(); i++) {
      list.add(new MDom(attrs.item(i)));
    }
    return list;
  }

  /**
   * Перебор дочерних узлов
   */
  @Override
  public Iterator<DCont> iterator() {
    // The list is built from getChildNodes, so whitespace text, comments and CDATA nodes come
    // along with the elements.
    return new MDomList(m_node.getChildNodes());
  }

  // ----------------------------------------------------------------
  // Вывод: через DomWriter, с заголовком XML, в кодировке m_encoding, если не задана
  // ----------------------------------------------------------------

  @Override
  public void write(OutputStream o) {
    write(o, m_encoding, false);
  }

  @Override
  public void write(OutputStream o, String encoding, boolean offset) {
    // Every write and getXML overload builds a new DomWriter over the wrapped node, so a wrapper
    // from e() prints just that element, with a declaration in front.
    writer(offset).write(o, encoding, true);
  }

  @Override
  public void write(File o) {
    write(o, m_encoding, false);
  }

  @Override
  public void write(File o, boolean offset) {
    write(o, m_encoding, offset);
  }

  @Override
  public void write(File o, String encoding) {
    write(o, encoding, false);
  }

  @Override
  public void write(File o, String encoding, boolean offset) {
    writer(offset).write(o, encoding, true);
  }

  @Override
  public String getXML() {
    return getXML(m_encoding, false);
  }

  @Override
  public String getXML(String encoding) {
    return getXML(encoding, false);
  }

  @Override
  public String getXML(String encoding, boolean offset) {
    // Output collects in a StringWriter, so the result is a Java string and the encoding shows
    // only in the declaration text.
    StringWriter sw = new StringWriter();
    writer(offset).write(sw, encoding, true);
    return sw.toString();
  }

  @Override
  public String getXML(boolean offset) {
    return getXML(m_encoding, offset);
  }

  protected DomWriter writer(boolean offset) {
    DomWriter writer = new DomWriter(m_node);
    // Offset is set before writing; when it is on, each nesting level is indented by four spaces.
    writer.setOffset(offset);
    return writer;
  }

  protected static Document document(Node node) {
    // A Document has no owner document (getOwnerDocument returns null), so it serves as its own
    // factory for new nodes.
    return node instanceof Document ? (Document) node : node.getOwnerDocument();
  }
}
