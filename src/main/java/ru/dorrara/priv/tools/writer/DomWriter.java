package ru.dorrara.priv.tools.writer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.dorrara.priv.tools.dcont.DContError;

/**
 * Класс записи DOM в поток
 */
public class DomWriter {

    protected static final String DEFAULT_ENCODING = "UTF-8";

    protected String    m_encoding  = DEFAULT_ENCODING;
    protected Node      m_node      = null;
    protected boolean   m_version   = false;
    protected XMLStreamWriter m_xmlWriter  = null;
    // Отступ: четыре пробела на уровень вложенности
    protected boolean   m_offset    = false;
    protected int       m_level     = 0;
    // Был ли записан дочерний элемент у текущего узла
    protected boolean   m_nested    = false;


    public DomWriter(Node node) {
        m_node = node;
    }

    /**
     * Автоматический отступ, четыре пробела на уровень
     */
    public void setOffset(boolean offset) {
        m_offset = offset;
    }

    /**
     * С отступом: перевод строки и четыре пробела на каждый уровень
     */
    protected void indent() throws XMLStreamException {
        if (m_offset) {
            m_xmlWriter.writeCharacters("\n" + "    ".repeat(m_level));
        }
    }

    /**
     * Запись в файл
     */
    public void write(File f) {
        // Unlike write(Writer), the file variants emit the XML declaration by default.
        write(f, DEFAULT_ENCODING, true);
    }

    /**
     * Запись в файл с "версией"
     */
    public void write(File f, boolean flVersion) {
        write(f, DEFAULT_ENCODING, flVersion);  // by default UTF-8
    }

    /**
     * Запись в файл с "версией" и кодировкой
     */
    public void write(File f, String encode, boolean flVersion) {
        OutputStream outStream = null;
        try {
            // A missing directory or locked file is logged and fails the write like any other error.
            outStream = new FileOutputStream(f);

            write(outStream, encode, flVersion);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            throw new DContError("Ошибка записи в файл", ex);
        } catch (DContError ex) {
            // Rethrown as is so the stream write's own message is not wrapped a second time.
            throw ex;
        } catch (Throwable ex) {
            throw new DContError("Ошибка записи в файл", ex);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ex) {
                    Logger.getLogger(DomWriter.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Запись в  Writer
     */
    public void write(Writer writer) {
        write(writer, DEFAULT_ENCODING, false);
    }

    /**
     * Запись в  Writer с "версией"
     */
    public void write(Writer writer, boolean flVersion) {
        write(writer, DEFAULT_ENCODING, flVersion);
    }

    /**
     * Запись в  Writer (макс. общий ф-л)
     */
    public void write(Writer writer, String encoding, boolean flVersion) {
        try {
            m_version   = flVersion;
            m_encoding  = encoding;

            // No encoding reaches the stream writer here; the writer's own charset decides the
            // bytes, and m_encoding only goes into the declaration, which can then disagree.
            m_xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
            if (m_version) {
                m_xmlWriter.writeStartDocument(m_encoding, "1.0");
            }

            write();
        } catch(Throwable ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            throw new DContError("Ошибка записи в поток", ex);
        } finally {
            // close() also closes the StAX writer; whether the underlying Writer or stream is
            // closed depends on the StAX implementation, and the file variant closes its stream
            // itself.
            close();
        }
    }

    /**
     * Запись в {@link OutputStream} с "версией" в кодировке по умолчанию
     *
     * @param outStream
     * @param flVersion добавлять признак "версии" ? Иначе только тэги
     */
    public void write(OutputStream outStream, boolean flVersion) {
        write(outStream, DEFAULT_ENCODING, flVersion);
    }

    /**
     * Запись в {@link OutputStream} с указанием кодировки и поддержки "версии"
     *
     * @param outStream
     * @param flVersion добавлять признак "версии" ? Иначе только тэги
     */
    public void write(OutputStream outStream, String encode, boolean flVersion) {

        try {
            m_version   = flVersion;
            m_encoding  = encode;

            // Here the encoding both sets the byte encoding and, with flVersion, the declaration,
            // so the two agree.
            m_xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(outStream, m_encoding);
            if (m_version) {
                m_xmlWriter.writeStartDocument(m_encoding, "1.0");
            }

            // Запускаем основную процедуру записи
            write();
        } catch (Throwable ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            throw new DContError("Ошибка записи в поток", ex);
        } finally {
            close();
        }
    }

    protected void writeNode(Node node) {

        try {
            // The root element starts on a new line only after the declaration.
            if (m_level > 0 || m_version) {
                indent();
            }
            // Начало тэга
            m_xmlWriter.writeStartElement(node.getNodeName());


            // Attributes
            NamedNodeMap attrs = node.getAttributes();
            // Attributes are written by qualified name with no namespace handling, so xmlns
            // attributes pass through as plain attributes.
            for (int i = 0; i < attrs.getLength(); i++) {
                m_xmlWriter.writeAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
            }

            // Дочерние узлы (тэги)
            m_level++;
            m_nested = false;
            writeChildren(node);
            m_level--;

            // Конец тэга: с новой строки, если внутри были элементы
            if (m_nested) {
                indent();
            }
            m_xmlWriter.writeEndElement();
            m_nested = true;
        } catch (Throwable ex) {
            Logger.getLogger(DomWriter.class.getName()).log(Level.SEVERE, null, ex);
            // Any failure deeper in the tree is rewrapped at each enclosing element, so the cause
            // chain grows with depth.
            throw new DContError("Ошибка записи узлового элемента", ex);      }
    }



    protected void writeChildren(Node node) {
        if (node == null) {
            return;
        }

        NodeList nList = node.getChildNodes();

        if (nList == null) {
            return;
        }

        // Дочерние узлы ("тело" узла)
        for (int i = 0; i < nList.getLength(); i++) {
            Node childNode = nList.item(i);


            // Only elements, text and CDATA are written; comments, processing instructions and
            // entity references are dropped.
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                writeNode(childNode);
            } else if (childNode.getNodeType() == Node.TEXT_NODE) {      // Значение узла
                try {
                    // With the offset, blank text gives way to the indentation.
                    if (!m_offset || !childNode.getNodeValue().isBlank()) {
                        m_xmlWriter.writeCharacters(childNode.getNodeValue());
                    }
                } catch (XMLStreamException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    throw new DContError("Ошибка записи текста", ex);
                }
            } else if (childNode.getNodeType() == Node.CDATA_SECTION_NODE) {
                try {
                    m_xmlWriter.writeCData(childNode.getNodeValue());
                } catch (XMLStreamException ex) {
                    Logger.getLogger(DomWriter.class.getName()).log(Level.SEVERE, null, ex);
                    throw new DContError("Ошибка записи CDATA", ex);
                }
            }
        }
    }



    protected void write() {
        // Проверяем наличие узла и Writer'а
        if (m_node == null || m_xmlWriter == null) {
            return;
        }
        m_level = 0;

        // Проверяем "тип узла" - должен быть Element или Document
        if (m_node.getNodeType() == Node.ELEMENT_NODE ||
            m_node.getNodeType() == Node.DOCUMENT_NODE) {

            if (m_node.getNodeType() == Node.DOCUMENT_NODE) {
                // A Document is replaced by its root element and m_node is overwritten, so calling
                // write again starts from the root element.
                m_node = ((Document) m_node).getDocumentElement();
            }

            // A Document with no root element writes nothing, leaving only the declaration if one
            // was requested.
            if (m_node == null) {
                return;
            }

            // Точка входа
            writeNode(m_node);
        }
    }

    /**
     * Закрываем writer
     */
    public void close() {
        if (m_xmlWriter != null) {
            try {
                m_xmlWriter.flush();
                m_xmlWriter.close();
            } catch (XMLStreamException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
            // Nulling makes close() safe to call twice and makes write() a no-op until a new
            // stream writer is created.
            m_xmlWriter = null;
        }
    }





}
