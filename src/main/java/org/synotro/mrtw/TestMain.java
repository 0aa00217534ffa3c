package org.synotro.mrtw;

import java.util.Calendar;

public class TestMain {

  public static void main(String[] args) {
    Calendar c1 = Calendar.getInstance();
    // Months are zero-based, so 8 is the ninth; seconds and milliseconds keep current values.
    c1.set(2012, 8, 16, 0, 0);
    System.out.println(c1);
  }

}
