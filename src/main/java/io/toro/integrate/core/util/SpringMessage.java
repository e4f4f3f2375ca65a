package io.toro.integrate.core.util;

import java.util.Objects;

import org.springframework.context.MessageSourceResolvable;

/**
 * Implementation of Spring's {@link MessageSourceResolvable} similar to (Java's like) {@link Optional}
 * <br>
 * Supports creation of sophisticated messages by enabling message tokenisation. Each token is identified by a key bound to a message
 * template. To access a message, a {@link MessageSource}'s <code>String getMessage(MessageSourceResolvable resolvable, Locale locale)</code>
 * must implemented. There are several implementations of <code>MessageSource</code> supported by Spring - depending on the desired locale of the
 * completed message
 *
 * @see MessageSourceResolvable
 * @see MessageSource
 */
public final class SpringMessage implements MessageSourceResolvable {
  private String[] codes;
  private Object[] arguments;
  private String defaultMessage;

  private SpringMessage (String[] codes, Object... args) {
    this.codes = codes;
    this.arguments = args;
  }

  public static SpringMessage of (String[] codes, Object... args) {
    return new SpringMessage (Objects.requireNonNull (codes), args);
  }

  public static SpringMessage of (String[] codes) {
    return of (codes, new Object[0]);
  }

  public static SpringMessage of (String codes) {
    return of (new String[] {Objects.requireNonNull (codes)}, new Object[0]);
  }

  public static SpringMessage of (String codes, Object... args) {
    return of (new String[] {Objects.requireNonNull (codes)}, args);
  }

  public SpringMessage orElse (String defaultMessage) {
    this.defaultMessage = defaultMessage;
    return this;
  }

  /**
   * Return the codes to be used to resolve this message.
   */
  @Override
  public String[] getCodes () {
    return codes;
  }

  /**
   * Return the array of arguments to be used to resolve this message.
   */
  @Override
  public Object[] getArguments () {
    return arguments;
  }

  /**
   * Return the default message to be used to resolve this message.
   */
  @Override
  public String getDefaultMessage () {
    return defaultMessage;
  }
}
