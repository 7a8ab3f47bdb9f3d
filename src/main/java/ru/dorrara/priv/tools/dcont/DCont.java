package ru.dorrara.priv.tools.dcont;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.InputSource;

import ru.dorrara.priv.tools.data.util.DataUtils;
import ru.dorrara.priv.tools.mdom.MDomList;

/**
 * Класс, реализующий интерфейс универсального контейнера данных типа Дерево 
 * 
 */
public abstract class DCont implements Serializable, Iterable<DCont> {
  /**
   * кодировка по умолчанию для генерации xml
   */
  protected static final String DEFAULT_ENCODING = "windows-1251";


  /**
   * This is a fixed string key for user data. It is kept in one place so that every subclass uses
   * the same spelling.
   */
  protected static final String DEF_USER_DATA_KEY = "DEF_USER_DATA_KEY";
  // ------------------------------------------------------------------------------
  // Название корневого элемента, если при создании не передано
  // ------------------------------------------------------------------------------
  protected static String m_defRootName = "def_root";

  /**
   * This replaces the default root name for every instance created afterwards, because the field
   * is static and shared across the whole class.
   */
  public static void setDefRootName(String str) {
    synchronized (DCont.class) {
      m_defRootName = str;
    }
  }

  /**
   * The method returns whatever m_defRootName holds at the moment of the call.
   */
  public static String getDefRootName() {
    synchronized (DCont.class) {
      return m_defRootName;
    }
  }

  /**
   * Each instance starts with the class default encoding, windows-1251, until something changes
   * this field.
   */
  protected String m_encoding = DEFAULT_ENCODING;

  /**
   * Основной метод, возвращающий узел, элемент, однако возвращает его как
   * объект.
   *
   */
  public abstract Object getNode();

  /**
   * Удаляет данный узел или все узлы DOM-списка
   * 
   */
  public abstract void remove();

  /**
   * Удаляет дочерние узлы с заданными именами, при этом дочерние узлы, которые
   * не содержат текста, удаляются вне зависимости от заданного списка имен
   * 
   */
  public abstract void removeChildren(String... names);

  /**
   * Тип узла, заданный в стандартном DOM-API {@link org.w3c.dom.Node}
   * 
   */
  public abstract short getNodeType();

  /**
   * Дополнительный метод, позволяющий вернуть название элемента, независимо от
   * того какой объект создан. Для текстовых узлов возвращает #TEXT
   * 
   */
  public abstract String getName();

  /**
   * Если список, то вернет порядковый номер в списке, иначе 0
   * 
   */
  public abstract int getIndex();

  // ----------------------------------------------------------------
  // Создание универсального контейнера DCont (Elements|Nodes)
  // ----------------------------------------------------------------

  /**
   * Значением, которое получает DCont, считывается из файла по имени <param
   * filename>. Если список (DOM-list), после создания очередной курсор
   * устанавливается перед первым (в северной позиции)
   *
   */
  public abstract void load(File f);

  /**
   * Значением, которое получает DCont, считывается с указанного источника
   * (транслируется) в DOM. Если список (DOM-list), после создания очередной
   * курсор устанавливается перед первым (в северной позиции)
   *
   */
  public abstract void load(InputSource src);

  /**
   * Значением, которое получает DCont, считывается из потока. Если список
   * (DOM-list), после создания очередной курсор устанавливается перед первым (в
   * северной позиции)
   *
   */
  public abstract void load(InputStream in);

  /**
   * Значением, которое получает DCont, считывается из файла по имени filename
   * (транслируется в DOM). Если список (DOM-list), после создания очередной
   * курсор устанавливается перед первым (в северной позиции)
   *
   */
  public abstract void load(String inname);

  /**
   * Значением, которое получает DCont, считывается из строки (транслируется в
   * DOM)
   *
   */
  public abstract void loadXml(String str);

  /**
   * Значением, которое получает DCont, считывается из строки (транслируется в
   * DOM), по заданной кодировке
   *
   */
  public abstract void loadXml(String str, String enc);

  // ----------------------------------------------------------------
  // Один элемент или атрибут (вернет последний, если будет больше)
  // watch out !!! (причем поиск любого уровня, как верхнего, так и дочернего)
  // ----------------------------------------------------------------

  /**
   * Метод разбирающий маршрут к заданному атрибуту, в маршруте тоже должны
   * быть только позиционные обращения
   * 
   */
  public abstract DCont a(String attr);

  /**
   * Метод разбирающий маршрут к заданному элементу, в маршруте тоже должны
   * быть только позиционные обращения.
   * <br />(Причем поиск любого уровня, как верхнего, так и дочернего).
   * <br /><br />
   * <strong> В случае ошибок и неоднозначностей в пути будь аккуратен,
   * дочерним узлам гарантировано попадание в результат не раньше предками.</strong>.
   * 
   */
  public abstract DCont e(String path);

  /**
   * Возвращает n-й дочерний по порядку, в случае списка, DCont, либо его самого,
   * либо ничего, если нет номеров (в виде контейнера в любом случае).<br />
   * Если DOM-списка нет, происходит построение списка, и указатель текущей
   * позиции спозиционировывается перед первым, что равносильно пустому
   * DOM-списку
   *
   */
  public abstract DCont e(int i);

  /**
   * Возвращает последний дочерний, в случае списка, если конечно это не список
   * (даже пустой), иначе возвращается null<br />
   * Если DOM-списка нет, происходит построение списка, и указатель текущей позиции спозиционировывается
   * перед первым, что равносильно пустому DOM-списку
   * 
   */
  public abstract DCont appendChild(String xpath);

  // ----------------------------------------------------------------
  // Позиционный набор
  // ----------------------------------------------------------------

  /**
   * Вставляет в текущий узел или первый из DOM-списка текстовый узел CDATA с
   * заданным содержимым Object v, приведенным предварительно к String (если
   * задано не null)
   * 
   */
  public abstract void setCData(Object v);

  /**
   * Создает текстовый узел с заданным содержимым. Если в наличии DOM-список,
   * то каждый его узел получает текстовое значение с заданными параметрами
   * 
   */
  public abstract void setVal(Object v);

  /**
   * Получает значение, позициоонный набор, либо первый из DOM-списка. DOM-список
   * не изменяется
   * 
   */
  public abstract Object getVal();

  /**
   * Получает значение, альяс метода {@link #getVal()}, такая функция нужна для
   * тех реализаций, которые позволяют модифицировать код
   * на лету
   *
   */
  public abstract Object value();

  /**
   * Устанавливает пользовательский объект связанный с данной нодой
   * с сохранением под ключом по умолчанию
   * Пользовательский объект to ноде не привязан никак. (В отличии,
   * от таковых в DOM)
   * 
   */
  public abstract void setUserData(Object o);

  /**
   * Устанавливает пользовательский объект связанный с данной нодой
   * с сохранением под заданным клчом (key)
   * Пользовательский объект to ноде не привязан никак. (В отличии,
   * от таковых в DOM)
   * 
   */
  public abstract void setUserData(String key, Object o);

  /**
   * Возвращает пользовательский объект ранее ассоциированный
   * с данным нодом подключом по умолчанию
   * Пользовательский объект to ноде не привязан никак. (В отличии,
   * от таковых в DOM)
   * 
   */
  public abstract Object getUserData();

  /**
   * Возвращает пользовательский объект ранее ассоциированный
   * с данным нодом под заданным ключом (key)
   * Пользовательский объект to ноде не привязан никак. (В отличии,
   * от таковых в DOM)
   * 
   */
  public abstract Object getUserData(String key);

  // ----------------------------------------------------------------
  // Конвертация данных
  // ----------------------------------------------------------------

  /**
   * Получает строковое значение, позициоонный набор получает значение последнего
   * 
   */
  public abstract String asStr();

  /**
   * Получает целочисленное значение
   * 
   */
  public abstract int asInt();

  /**
   * Получает целочисленное значение
   * 
   */
  public abstract long asLong();

  /**
   * Получает целочисленное значение
   * 
   */
  public abstract short asShort();

  /**
   * Получает вешественное значение
   * 
   */
  public abstract float asFloat();

  /**
   * Получает вешественное значение double в
   * 
   */
  public abstract double asDouble();

  /**
   * Получает вешественное значение BigDecimal
   * 
   */
  public abstract BigDecimal asBigDecimal();

  /**
   * Получает целочисленное значение BigInteger
   * 
   */
  public abstract BigInteger asBigInteger();

  /**
   * Получает значение даты java.util.Date
   * 
   */
  public abstract Date asDate();

  /**
   * Получает значение даты java.sql.Date
   *
   */
  public abstract java.sql.Date asSqlDate();

  /**
   * Пытается получить экземпляр {@link Integer}.
   * Если значение не может быть преобразовано, значением будет NULL
   * 
   */
  public abstract Integer toInt();

  /**
   * Пытается получить экземпляр {@link Long}.
   * Если значение не может быть преобразовано, значением будет NULL
   * 
   */
  public abstract Long toLong();

  /**
   * Пытается получить экземпляр {@link Double}.
   * Если значение не может быть преобразовано, значением будет NULL
   * 
   */
  public abstract Double toDouble();

  /**
   * Пытается получить экземпляр {@link BigDecimal}.
   * Если значение не может быть преобразовано, значением будет NULL
   * 
   */
  public abstract BigDecimal toBigDecimal();

  /**
   * Пытается получить экземпляр {@link BigInteger}.
   * Если значение не может быть преобразовано, значением будет NULL
   * 
   */
  public abstract BigInteger toBigInteger();

  /**
   * Пытается получить экземпляр {@link Date}.
   * Если значение не может быть преобразовано, значением будет NULL
   * 
   */
  public abstract Date toDate();

  /**
   * Пытается получить экземпляр {@link java.sql.Date}.
   * Если значение не может быть преобразовано, значением будет NULL
   *
   */
  public abstract java.sql.Date toSqlDate();

  /**
   * Выполняет XPath-запрос, список дочерних по отношению к каждому и вставляет
   * в состав DOM-списка.
   * <p /><strong>ВНИМАНИЕ!</strong>
   * <p> Функция обладает большой "скользкостью", как по конечному
   * результату, так и по возможным эффектам во взаимодействии с другими
   * функциями
   *
   */
  public abstract ArrayList<DCont> select(String xpath);

  /**
   * Возвращает список дочерних, в случае отсутствия такого возвращает
   * пустой список. Элемент DOM-списка является элемент, a namelist ожидается через знак |
   * 
   */
  public abstract MDomList list(String namelist);

  /**
   * Возвращает список атрибутов, в случае отсутствия такого возвращает null.
   * Элемент DOM-списка является элемент
   * 
   */
  public abstract ArrayList<DCont> attributes();

  // ----------------------------------------------------------------
  // Вывод содержимого для текущей позиции
  // ----------------------------------------------------------------

  /**
   * Вывод содержимого в переданный поток
   * 
   */
  public abstract void write(OutputStream o);

  /**
   * Вывод содержимого в переданный поток с заданными:
   * кодировкой и автоматическим отступом, четыре пробела на уровень
   * 
   */
  public abstract void write(OutputStream o, String encoding, boolean offset);

  /**
   * Вывод результата в заданный файл
   * 
   */
  public abstract void write(File o);

  /**
   * Вывод с заданным автоматическим отступом, четыре пробела на уровень
   * 
   */
  public abstract void write(File o, boolean offset);

  /**
   * Вывод с заданной кодировкой
   * 
   */
  public abstract void write(File o, String encoding);

  /**
   * Вывод с заданной кодировкой и автоматическим отступом, четыре пробела на
   * уровень
   * 
   */
  public abstract void write(File o, String encoding, boolean offset);

  /**
   * Возвращает строковое представление XML-дерева
   * 
   */
  public abstract String getXML();

  /**
   * Возвращает строковое представление XML-дерева с заданной кодировкой
   * 
   */
  public abstract String getXML(String encoding);

  /**
   * Возвращает строковое представление XML-дерева с заданной кодировкой и
   * автоматическим отступом на уровень вложенности четыре пробела
   * 
   */
  public abstract String getXML(String encoding, boolean offset);

  /**
   * Возвращает строковое представление XML-дерева с заданным автоматическим
   * отступом, четыре пробела на уровень
   * 
   */
  public abstract String getXML(boolean offset);

  // ----------------------------------------------------------------
  // Разные приведения
  // ----------------------------------------------------------------

  /**
   * Возвращает значение указанного объекта в виде короткого
   * целого числа
   * 
   */
  public static short convertToShort(Object value) {
    // This wraps DataUtils directly. What null or unparseable input produces is decided there, not
    // here.
    return DataUtils.asShort(value);
  }

  /**
   * Возвращает значение указанного объекта в виде целого числа
   * 
   */
  public static int convertToInt(Object value) {
    // This delegates the int conversion to DataUtils without adding any checks of its own.
    return DataUtils.asInt(value);
  }

  /**
   * Возвращает значение указанного объекта в виде длинного целого
   * числа
   * 
   */
  public static long convertToLong(Object value) {
    // This delegates the long conversion to DataUtils without adding any checks of its own.
    return DataUtils.asLong(value);
  }

  /**
   * Возвращает значение указанного объекта в виде числа с плавающей
   * точкой
   * 
   */
  public static float convertToFloat(Object value) {
    // This delegates the float conversion to DataUtils without adding any checks of its own.
    return DataUtils.asFloat(value);
  }

  /**
   * Возвращает значение указанного объекта в виде числа с плавающей
   * точкой двойной точности
   * 
   */
  public static double convertToDouble(Object value) {
    // This delegates the double conversion to DataUtils without adding any checks of its own.
    return DataUtils.asDouble(value);
  }

  /**
   * Возвращает значение указанного объекта в виде даты
   * 
   */
  public static Date convertToDate(Object value) {
    // The second argument is passed as null. Converting dates from strings is left entirely to
    // DataUtils.toDate.
    return DataUtils.toDate(value, null);
  }

  /**
   * Возвращает значение указанного объекта в виде даты
   * 
   */
  public static java.sql.Date convertToSqlDate(Object value) {
    // Unlike convertToDate, this goes through the one-argument DataUtils.toSqlDate.
    return DataUtils.toSqlDate(value);
  }

  /**
   * Возвращает значение указанного объекта в виде вещественного
   * числа
   * 
   */
  public static BigDecimal convertToBigDecimal(Object v) {
    // Null input gives ZERO. Blank input also ends up as ZERO, but only through the catch block
    // below.
    BigDecimal ret = BigDecimal.ZERO;
    try {
      if (v == null)
        return ret;

      // Leading and trailing whitespace is trimmed before parsing, so " 12.50 " parses as 12.50
      // with its scale of two kept.
      String oVal = v.toString().trim();

      // Any failure while parsing lands in the catch block, since it catches every Throwable, not
      // only NumberFormatException.
      ret = new BigDecimal(oVal);

    } catch (Throwable ex) {
      // v cannot be null here because null already returned above. An empty or whitespace-only
      // string fails to parse, and this check maps it to ZERO instead of an error.
      if (v.toString().trim().length() == 0)
        return BigDecimal.ZERO;

      // Any other text that will not parse, such as "abc", is rethrown as the unchecked
      // DContError, with the parser's exception kept as the cause.
      throw new DContError("Ошибка приведения к <BigDecimal>", ex);
    }

    // The value is returned exactly as the BigDecimal constructor parsed it, with no rounding and
    // no change of scale.
    return ret;
  }
}
