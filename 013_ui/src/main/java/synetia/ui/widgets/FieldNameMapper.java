/*
 * Maps a column number on a fixed-format source line to a localized field name, with a separate
 * table per LineType. The constructor fills every table once through init, and each table is built
 * by a RangeMapBuilder from closed column ranges paired with Messages texts. get first picks the
 * table for the line type, then looks the column up in it, and answers null when either step finds
 * nothing.
 */
package synetia.ui.widgets;

import java.util.HashMap;
import java.util.Map;

import synetia.common.model.LineType;
import synetia.common.util.RangeMapBuilder;
import synetia.i18n.Messages;

class FieldNameMapper {
  /**
   * Keyed by line type; only the six types put in init have an entry.
   */
  Map<LineType, Map<Integer, Object>> map = new HashMap<>();

  public FieldNameMapper() {
    init();
  }

  /**
   * Example: get(LineType.Header, 6) returns the form-type text, while get(LineType.Header, 5)
   * returns null because every table starts at column 6. A null or unlisted type also gives null.
   */
  public String get(final LineType type, final int idx) {
    Map<Integer, Object> m = map.get(type);
    if (m == null) {
      return null;
    }

    // containsKey is checked first so an absent column yields null instead of calling toString on
    // a missing value.
    return m.containsKey(idx) ? m.get(idx).toString() : null;
  }

  /**
   * Each table is built by its own RangeMapBuilder and stored under its line type before the next
   * one starts.
   */
  private void init() {
    RangeMapBuilder builder = new RangeMapBuilder();
    // Header lines: column 6 is the form type and columns 7 through 80 are keywords.
    Map<Integer, Object> m = builder.put(RangeMapBuilder.Range.closed(6, 6), Messages.ui_fixedtype_formtype)
        .put(RangeMapBuilder.Range.closed(7, 80), Messages.ui_fixedtype_keywords).build();
    map.put(LineType.Header, m);

    builder = new RangeMapBuilder();
    // File lines: the ranges run without gaps from column 6 to 80, e.g. columns 23 to 27 all give
    // Messages.ui_fixedtype_reclen.
    m = builder.put(RangeMapBuilder.Range.closed(6, 6), Messages.ui_fixedtype_formtype)
        .put(RangeMapBuilder.Range.closed(7, 16), Messages.ui_fixedtype_filename)
        .put(RangeMapBuilder.Range.closed(17, 17), Messages.ui_fixedtype_filetype)
        .put(RangeMapBuilder.Range.closed(18, 18), Messages.ui_fixedtype_filedesig)
        .put(RangeMapBuilder.Range.closed(19, 19), Messages.ui_fixedtype_fileend)
        .put(RangeMapBuilder.Range.closed(20, 20), Messages.ui_fixedtype_fileadd)
        .put(RangeMapBuilder.Range.closed(21, 21), Messages.ui_fixedtype_sequence)
        .put(RangeMapBuilder.Range.closed(22, 22), Messages.ui_fixedtype_fileformat)
        .put(RangeMapBuilder.Range.closed(23, 27), Messages.ui_fixedtype_reclen)
        .put(RangeMapBuilder.Range.closed(28, 28), Messages.ui_fixedtype_limits)
        .put(RangeMapBuilder.Range.closed(29, 33), Messages.ui_fixedtype_lenkey)
        .put(RangeMapBuilder.Range.closed(34, 34), Messages.ui_fixedtype_recacctype)
        .put(RangeMapBuilder.Range.closed(35, 35), Messages.ui_fixedtype_fileorg)
        .put(RangeMapBuilder.Range.closed(36, 42), Messages.ui_fixedtype_device)
        .put(RangeMapBuilder.Range.closed(43, 43), Messages.ui_fixedtype_reserved)
        .put(RangeMapBuilder.Range.closed(44, 80), Messages.ui_fixedtype_keywords).build();
    map.put(LineType.File, m);

    builder = new RangeMapBuilder();
    // Declaration lines also cover columns 6 through 80 without gaps; column 43 maps to the
    // reserved text.
    m = builder.put(RangeMapBuilder.Range.closed(6, 6), Messages.ui_fixedtype_formtype)
        .put(RangeMapBuilder.Range.closed(7, 21), Messages.ui_fixedtype_name)
        .put(RangeMapBuilder.Range.closed(22, 22), Messages.ui_fixedtype_extdesc)
        .put(RangeMapBuilder.Range.closed(23, 23), Messages.ui_fixedtype_typeds)
        .put(RangeMapBuilder.Range.closed(24, 25), Messages.ui_fixedtype_deftype)
        .put(RangeMapBuilder.Range.closed(26, 32), Messages.ui_fixedtype_frompos)
        .put(RangeMapBuilder.Range.closed(33, 39), Messages.ui_fixedtype_topos)
        .put(RangeMapBuilder.Range.closed(40, 40), Messages.ui_fixedtype_intdatatype)
        .put(RangeMapBuilder.Range.closed(41, 42), Messages.ui_fixedtype_decpos)
        .put(RangeMapBuilder.Range.closed(43, 43), Messages.ui_fixedtype_reserved)
        .put(RangeMapBuilder.Range.closed(44, 80), Messages.ui_fixedtype_keywords).build();
    map.put(LineType.Declaration, m);

    builder = new RangeMapBuilder();
    // Input lines stop at column 74, so columns 75 to 80 give null.
    m = builder.put(RangeMapBuilder.Range.closed(6, 6), Messages.ui_fixedtype_formtype)
        .put(RangeMapBuilder.Range.closed(7, 30), Messages.ui_fixedtype_reserved)
        .put(RangeMapBuilder.Range.closed(31, 34), Messages.ui_fixedtype_dataattr)
        .put(RangeMapBuilder.Range.closed(35, 35), Messages.ui_fixedtype_datetimsep)
        .put(RangeMapBuilder.Range.closed(36, 36), Messages.ui_fixedtype_dataformat)
        .put(RangeMapBuilder.Range.closed(37, 46), Messages.ui_fixedtype_fieldloc)
        .put(RangeMapBuilder.Range.closed(47, 48), Messages.ui_fixedtype_decpos)
        .put(RangeMapBuilder.Range.closed(49, 62), Messages.ui_fixedtype_fieldname)
        .put(RangeMapBuilder.Range.closed(63, 64), Messages.ui_fixedtype_controllevel)
        .put(RangeMapBuilder.Range.closed(65, 66), Messages.ui_fixedtype_matchingfields)
        .put(RangeMapBuilder.Range.closed(67, 68), Messages.ui_fixedtype_fieldrecrel)
        .put(RangeMapBuilder.Range.closed(69, 74), Messages.ui_fixedtype_fieldind).build();
    map.put(LineType.Input, m);

    builder = new RangeMapBuilder();
    // Calculation lines stop at column 76, so column 77 and beyond give null.
    m = builder.put(RangeMapBuilder.Range.closed(6, 6), Messages.ui_fixedtype_formtype)
        .put(RangeMapBuilder.Range.closed(7, 8), Messages.ui_fixedtype_controllevel)
        .put(RangeMapBuilder.Range.closed(9, 11), Messages.ui_fixedtype_ind)
        .put(RangeMapBuilder.Range.closed(12, 25), Messages.ui_fixedtype_factor1)
        .put(RangeMapBuilder.Range.closed(26, 35), Messages.ui_fixedtype_opext)
        .put(RangeMapBuilder.Range.closed(36, 49), Messages.ui_fixedtype_factor2)
        .put(RangeMapBuilder.Range.closed(50, 63), Messages.ui_fixedtype_result)
        .put(RangeMapBuilder.Range.closed(64, 68), Messages.ui_fixedtype_fieldlen)
        .put(RangeMapBuilder.Range.closed(69, 70), Messages.ui_fixedtype_decpos)
        .put(RangeMapBuilder.Range.closed(71, 76), Messages.ui_fixedtype_resind).build();
    map.put(LineType.Calculation, m);

    builder = new RangeMapBuilder();
    // Procedure lines leave gaps: columns 22 to 23 and 25 to 43 belong to no range and give null.
    m = builder.put(RangeMapBuilder.Range.closed(6, 6), Messages.ui_fixedtype_formtype)
        .put(RangeMapBuilder.Range.closed(7, 21), Messages.ui_fixedtype_name)
        .put(RangeMapBuilder.Range.closed(24, 24), Messages.ui_fixedtype_begin)
        .put(RangeMapBuilder.Range.closed(44, 80), Messages.ui_fixedtype_keywords).build();
    map.put(LineType.Procedure, m);
  }

}
