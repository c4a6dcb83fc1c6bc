/*
 * Callback through which TuringTest reports whether the user passed or failed.
 */
package de.priritor.emsgui;

public interface TuringTestListener
{
  // ---------------------------------------------------------------------------
  public void TuringTest_successful();
  public void TuringTest_failed();
}
