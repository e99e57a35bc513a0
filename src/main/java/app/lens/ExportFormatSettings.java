package app.lens;

import java.util.List;

/**
 * The file format of a planned export with the warnings about format settings 3T Lens doesn't apply.
 */
record ExportFormatSettings(TextFormat format, List<String> warnings)
{
}
