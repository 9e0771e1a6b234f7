/*
 * Maps message keys to text read from a properties resource, loaded either by bundle base name
 * through ResourceBundle or from the file at dir plus file. Each instance holds one bundle, or
 * null when loading failed, and then translate hands back the key unchanged. A static default
 * translator and a static list indexed by integer category let callers translate without holding
 * an instance. The matching create method must run before the static translate calls, which
 * otherwise log an error and return the key.
 */
package pnm.util;

import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Translate multiple language messages. Uses java.util.ResourceBundle to load a multiple language resource
 * and implements a simple lookup routine to obtain the foreign language text for the key.
 *
 */
public class Translator
{
  //////////////////////////////////////////////////////////////////////////////////////////////
  //
  // static data
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////
  public static Translator classDefaultTranslator = null;

  /**
   * Slot index is the translator category; slots between created categories hold null after the
   * vector is grown.
   */
  static private Vector c_translators = null;
  //////////////////////////////////////////////////////////////////////////////////////////////
  //
  // static initializer
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////
  static {
    c_translators = new Vector();
  }

  //////////////////////////////////////////////////////////////////////////////////////////////
  //
  // instance data
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////
  private ResourceBundle _resBundle = null;

  //////////////////////////////////////////////////////////////////////////////////////////////
  //
  // constructors/initializers
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////
  public Translator(String baseName) {
    try {
      // If loading fails, _resBundle stays null, so every translate call on this instance returns
      // its key.
      _resBundle = ResourceBundle.getBundle(baseName);
    }
    catch(MissingResourceException mre) {
      _resBundle = null;
      Audit.error("Translator", "Unable to load resource bundle - " + baseName);
    }
  }

  public Translator(String dir, String file) {
    // dir and file are joined with no separator, so dir must end with one, e.g. "conf/" +
    // "msg.properties"; try-with-resources closes the stream once the bundle has read it.
    try (java.io.FileInputStream in = new java.io.FileInputStream(dir + file)) {
        _resBundle = new PropertyResourceBundle(in);
    }
    catch(MissingResourceException mre) {
      _resBundle = null;
      Audit.error("Translator", "Unable to load resource bundle - " + file + "  " + mre);
    }
    catch(java.io.FileNotFoundException fnfe) {
      _resBundle = null;
      Audit.error("Translator", "file not found exception: " + fnfe);
    }
    catch (java.io.IOException ioe){
      _resBundle = null;
      Audit.error("Translator", "IOException: " + ioe);
    }
  }

  public static void createDefaultTranslator(String baseName) {
    classDefaultTranslator = new Translator(baseName);
  }

  public static void createDefaultTranslator(String dir, String file) {
    classDefaultTranslator = new Translator(dir, file);
  }

  public static Translator getDefaultTranslator() {
    return classDefaultTranslator;
  }

  /**
   * Falls back to returning the key itself when no default translator was created.
   */
  public static String defaultTranslate(String key) {
    String strTranslated = key;
    if (classDefaultTranslator != null) {
      strTranslated = classDefaultTranslator.translate(key);
    }
    else {
      Audit.error("Translator", "default translator not setup");
    }
    return strTranslated;
  }

  public static void createTranslator(int translatorCategory, String baseName) {
    // Grows the list so the category is a valid index, e.g. category 3 on an empty list sets size
    // 4, leaving slots 0 to 2 null until created; a later call for the same category replaces its
    // translator.
    if (c_translators.size() < translatorCategory + 1) {
      c_translators.setSize(translatorCategory + 1);
    }
    c_translators.setElementAt(new Translator(baseName), translatorCategory);
  }

  public static void createTranslator(int translatorCategory, String dir, String file) {
    if (c_translators.size() < translatorCategory + 1) {
      c_translators.setSize(translatorCategory + 1);
    }
    c_translators.setElementAt(new Translator(dir, file), translatorCategory);
  }

  /**
   * A category at or past the list size throws ArrayIndexOutOfBoundsException, and a gap slot
   * returns null.
   */
  public static Translator getTranslator(int translatorCategory) {
    return (Translator)c_translators.elementAt(translatorCategory);
  }

  public static String defaultTranslate(int translatorCategory, String key) {
    String strTranslated = key;
    Translator trans = null;
    // The size check turns an unknown category into the logged fallback below instead of an
    // exception; null gap slots reach the same branch.
    if (translatorCategory < c_translators.size()) {
      trans = (Translator)c_translators.elementAt(translatorCategory);
    }
    if (trans != null) {
      strTranslated = trans.translate(key);
    }
    else {
      Audit.error("Translator", "No translator for category: " + Integer.toString(translatorCategory));
    }

    return strTranslated;
  }

  //////////////////////////////////////////////////////////////////////////////////////////////
  //
  // public interface
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////
  public String translate(String key) {
    String strFinalString = key;
    // A null or empty key, or a missing bundle, skips lookup and returns the key as given, so null
    // stays null.
    if (key != null && !key.equals("") && _resBundle != null) {
      try {
        strFinalString = _resBundle.getString(key);
        Audit.audit(Audit.SYS_IFC_LEVEL, "Translator","find string for key " + key);
      }
      catch(MissingResourceException mre) {
        // A key absent from the bundle is logged and returned itself, so the caller shows the raw
        // key text.
        Audit.audit(Audit.APPL_LEVEL, "Translator","could not find string for key " + key);
        strFinalString = key;
      }
    }
    return strFinalString;
  }
}
