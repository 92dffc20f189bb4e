package click2post;

/**
 * Rozhraní doplňků (t.j. implementací enkodérů a sendérů)
 * všechny implementační třídy by měly implementovat toto rozhraní
 */
public interface Plugin
{
  /**
   * Metoda poskytí třídnímu systému získat jméno plugin
   * @return jméno pluginu
   */
  public String getPluginName();

  /**
   * Metoda vrací celé jméno pluginu
   * @return celé jméno pluginu.
   */
  public String getPluginText();
}
