package ru.dorrara.priv.tools.dcont;

/**
 * Класс исключения, возникающего при некорректном использовании
 * универсального контейнера данных типа Дерево
 * 
 */
public class DContError extends RuntimeException {

  /**
   * DContError extends RuntimeException, so it is unchecked and callers need not declare it.
   */
  public DContError() {
    super();
  }

  /**
   * Конструктор
   */
  public DContError(String msg) {
    super(msg);
  }

  public DContError(Throwable ex) {
    super(ex);
  }

  /**
   * Use this form to keep the underlying exception as the cause, the way convertToBigDecimal does.
   */
  public DContError(String msg, Throwable ex) {
    super(msg, ex);
  }

}
