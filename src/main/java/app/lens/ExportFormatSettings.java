package app.lens;

import java.util.List;

/**
 * The file format of a planned export with the warnings about format settings the task server doesn't apply.
 */
record ExportFormatSettings(TextFormat format, List<String> warnings)
{
}
