package org.synotro.mrtw;

import java.util.Calendar;

public class TestMain {

  public static void main(String[] args) {
    Calendar c1 = Calendar.getInstance();
    // Seconds and milliseconds keep their current values.
    c1.set(2012, Calendar.SEPTEMBER, 16, 0, 0);
    System.out.println(c1);
  }

}
