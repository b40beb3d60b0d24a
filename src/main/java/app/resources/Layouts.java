package app.resources;

///////////////////////////////////////////////////////////////////////

public abstract class Layouts
{
  ///////////////////////////////////////////////////////////////////////
  // Resource ids, each named after its hex value
  public static int layout7f030000 = 2130903040;
  /**
   * Only the low four hex digits vary here: 0x7f03000b is 2130903040 + 11 = 2130903051.
   */
  public static int layout7f03000b = 2130903051;
  public static int layout7f03000c = 2130903052;
  public static int layout7f03000d = 2130903053;
}

///////////////////////////////////////////////////////////////////////
