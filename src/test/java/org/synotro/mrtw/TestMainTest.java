/*
 * Captures System.out around TestMain.main and checks the printed Calendar fields. MONTH=8 is
 * September because Calendar counts months from 0. The stream is restored in finally even when
 * main throws.
 */
package org.synotro.mrtw;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestMainTest {

  @Test
  public void printsTheCalendarSetTo16Sep2012() {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      TestMain.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString(), printed.toString().contains("YEAR=2012,MONTH=8,"));
    assertTrue(printed.toString(), printed.toString().contains(",DAY_OF_MONTH=16,"));
    assertTrue(printed.toString(), printed.toString().contains(",HOUR_OF_DAY=0,MINUTE=0,"));
  }
}
