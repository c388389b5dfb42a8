/*
 * Turns a battery analysis result into one HTML page and can save it as a file. write calls
 * render, which builds the page in a single StringBuilder in fixed order. The order is a summary
 * card with an optional decoded VIN line, one card per finding, then a crank chart and crank
 * table, then a table of sessions that drove. The chart, crank table and session table each appear
 * only when their lists have entries. Small private helpers format volts, durations and dates and
 * escape text, and no state is shared between calls.
 */
package ee.alnoria.obdlogger.report

import android.content.Context
import ee.alnoria.obdlogger.BuildConfig
import ee.alnoria.obdlogger.analysis.BatteryAnalyser
import ee.alnoria.obdlogger.analysis.BatteryReport
import ee.alnoria.obdlogger.analysis.CrankEvent
import ee.alnoria.obdlogger.log.LogFiles
import ee.alnoria.obdlogger.obd.VinDecoder
import ee.alnoria.obdlogger.units.Quantity
import ee.alnoria.obdlogger.units.Units
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max

/**
 * Renders a [BatteryReport] to a self-contained HTML file: one page, no external assets,
 * charts drawn as inline SVG.
 */
object HtmlReport {

    /**
     * Saves the page under a "logs" folder in the app's external files directory, creating the
     * folder if needed, and returns that file. The name comes from the report's generation time to
     * the second, so two reports generated within the same second overwrite one another.
     */
    fun write(context: Context, report: BatteryReport, units: Units = Units()): File {
        val dir = LogFiles.dir(context).apply { mkdirs() }
        // Locale.US keeps the file-name digits ASCII whatever the device locale is, and the stamp
        // uses report.generatedAt, not the current clock.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(report.generatedAt))
        val file = File(dir, "battery-$stamp.html")
        file.writeText(render(report, units))
        return file
    }

    /**
     * Does no I/O and returns the complete document, so it can be used without a Context.
     */
    fun render(r: BatteryReport, units: Units = Units()): String {
        val sb = StringBuilder()
        val generated = SimpleDateFormat("d MMMM yyyy, HH:mm", Locale.UK).format(Date(r.generatedAt))

        // The FAULT, WARN, GOOD and INFO rules match the severity text inserted as class names
        // below. Any other severity value falls back to the default teal border and an unstyled
        // tag.
        sb.append("""<!doctype html>
<html lang="en"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Battery report</title>
<style>
  :root { color-scheme: light; }
  * { box-sizing: border-box; }
  body { margin:0; background:#EDEFEC; color:#15191A;
         font:15px/1.6 -apple-system,BlinkMacSystemFont,"Segoe UI",Roboto,sans-serif; }
  .wrap { max-width:820px; margin:0 auto; padding:28px 20px 60px; }
  h1 { font-size:30px; line-height:1.1; margin:0 0 6px; letter-spacing:-.01em; }
  h2 { font-size:13px; letter-spacing:.12em; text-transform:uppercase; color:#4C575A;
       margin:34px 0 12px; font-weight:600; }
  .sub { color:#4C575A; margin:0 0 22px; }
  .card { background:#FBFCFA; border:1px solid #CFD5D0; border-radius:4px;
          padding:16px 18px; margin-bottom:10px; }
  .verdict { border-left:4px solid #0E6B6B; }
  .verdict.FAULT { border-left-color:#A8352C; }
  .verdict.WARN  { border-left-color:#B0700A; }
  .verdict.GOOD  { border-left-color:#2E6B45; }
  .verdict.INFO  { border-left-color:#5A6B72; }
  .tag { display:inline-block; font-size:11px; letter-spacing:.1em; font-weight:700;
         padding:2px 7px; border-radius:3px; vertical-align:2px; margin-right:8px; }
  .tag.FAULT { background:#F1DAD6; color:#8C2A22; }
  .tag.WARN  { background:#F2E4C9; color:#8A5806; }
  .tag.GOOD  { background:#D9EFE1; color:#215536; }
  .tag.INFO  { background:#E1E7E9; color:#41525A; }
  .t { font-weight:600; }
  .d { color:#3C474A; margin-top:5px; }
  table { border-collapse:collapse; width:100%; font-size:13.5px; background:#FBFCFA; }
  th,td { text-align:left; padding:7px 10px; border-bottom:1px solid #DFE4E0; }
  th { background:#E4E7E2; font-size:12px; letter-spacing:.05em; text-transform:uppercase; }
  td.n { text-align:right; font-variant-numeric:tabular-nums; white-space:nowrap; }
  .scroll { overflow-x:auto; border:1px solid #CFD5D0; border-radius:4px; }
  .meta { font-size:12.5px; color:#5A666B; }
  .chart { background:#FBFCFA; border:1px solid #CFD5D0; border-radius:4px; padding:14px; }
  footer { margin-top:34px; font-size:12.5px; color:#5A666B; border-top:1px solid #CFD5D0;
           padding-top:14px; }
</style></head><body><div class="wrap">""")

        sb.append("<h1>12 V battery and charging report</h1>")
        sb.append("<p class=\"sub\">$generated</p>")
        // The card opened here stays open through the optional VIN line and is closed after it.
        sb.append("<div class=\"card\"><div class=\"t\">${esc(r.headline)}</div>")
        sb.append("<div class=\"d meta\">")
        sb.append("Based on ${r.drives.size} recorded session${plural(r.drives.size)}, ")
        // spanDays is shown with one decimal, rounded half up, so 3.25 becomes "3.3". Locale.UK
        // fixes the decimal point as a dot.
        sb.append("${"%,d".format(r.totalRows)} rows, spanning ${"%.1f".format(Locale.UK, r.spanDays)} days. ")
        sb.append("${r.cranks.size} crank${plural(r.cranks.size)} captured.")
        sb.append("</div>")
        if (r.vin.isNotBlank()) {
            val f = VinDecoder.decode(r.vin)
            // Null parts are dropped, so with no manufacturer and year 2015 flagged as inferred,
            // this yields only "model year 2015 (inferred)". If both parts are null, the VIN is
            // shown alone.
            val made = listOfNotNull(
                f.manufacturer,
                f.modelYear?.let { "model year $it${if (f.yearInferred) " (inferred)" else ""}" },
            )
            sb.append("<div class=\"d meta\">VIN ${esc(r.vin)}")
            if (made.isNotEmpty()) sb.append(" &middot; ${esc(made.joinToString(", "))}")
            sb.append("</div>")
        }
        sb.append("</div>")

        sb.append("<h2>Findings</h2>")
        for (f in r.findings) {
            // The severity's string form serves both as the CSS class and as the visible tag text.
            sb.append("<div class=\"card verdict ${f.severity}\">")
            sb.append("<span class=\"tag ${f.severity}\">${f.severity}</span>")
            sb.append("<span class=\"t\">${esc(f.title)}</span>")
            sb.append("<div class=\"d\">${esc(f.detail)}</div>")
            sb.append("</div>")
        }

        // This guard also satisfies crankChart, which calls first() and last() and needs at least
        // one crank.
        if (r.cranks.isNotEmpty()) {
            sb.append("<h2>Crank voltage over time</h2>")
            sb.append("<div class=\"chart\">").append(crankChart(r.cranks)).append("</div>")

            sb.append("<h2>Every recorded crank</h2>")
            sb.append("<div class=\"scroll\"><table><thead><tr>")
            sb.append("<th>When</th><th>Before</th><th>Minimum</th><th>Recovered to</th><th>Ambient</th>")
            sb.append("</tr></thead><tbody>")
            // The table lists only the 40 newest cranks, newest first, while the chart plots every
            // crank.
            for (c in r.cranks.sortedByDescending { it.at }.take(40)) {
                sb.append("<tr>")
                sb.append("<td>${dateTime(c.at)}</td>")
                sb.append("<td class=\"n\">${formatVolts(c.voltsBefore)}</td>")
                sb.append("<td class=\"n\">${formatVolts(c.voltsMin)}</td>")
                sb.append("<td class=\"n\">${formatVolts(c.voltsAfter)}</td>")
                sb.append("<td class=\"n\">${c.ambientC?.let { units.format(Quantity.TEMPERATURE, it, 0) } ?: "&mdash;"}</td>")
                sb.append("</tr>")
            }
            sb.append("</tbody></table></div>")
        }

        // Sessions whose drove flag is false are left out here, although the summary's session
        // count includes them.
        val driven = r.drives.filter { it.drove }
        if (driven.isNotEmpty()) {
            sb.append("<h2>Recorded sessions</h2>")
            sb.append("<div class=\"scroll\"><table><thead><tr>")
            sb.append("<th>Started</th><th>Duration</th><th>Distance</th><th>Engine run</th>")
            sb.append("<th>Idle</th><th>Charging median</th><th>Rest voltage</th>")
            sb.append("</tr></thead><tbody>")
            // Only the 30 most recent driven sessions are listed.
            for (d in driven.sortedByDescending { it.startedAt }.take(30)) {
                sb.append("<tr>")
                sb.append("<td>${dateTime(d.startedAt)}</td>")
                sb.append("<td class=\"n\">${duration(d.durationSeconds)}</td>")
                sb.append("<td class=\"n\">${units.format(Quantity.DISTANCE, d.distanceKm, 1)}</td>")
                sb.append("<td class=\"n\">${duration(d.engineRunSeconds)}</td>")
                sb.append("<td class=\"n\">${duration(d.idleSeconds)}</td>")
                sb.append("<td class=\"n\">${formatVolts(d.chargingMedianV)}</td>")
                sb.append("<td class=\"n\">${formatVolts(d.restVoltage)}</td>")
                sb.append("</tr>")
            }
            sb.append("</tbody></table></div>")
        }

        sb.append("<footer>")
        sb.append("Recorded with Telltale ${BuildConfig.VERSION_NAME}. Voltages are measured by the ")
        sb.append("OBD adapter at pin 16, not at the battery terminal, so they include the drop ")
        sb.append("across the vehicle wiring and can read 0.1 to 0.2 V off on an inexpensive ")
        sb.append("adapter. Trends are more reliable than absolute values. Thresholds are for ")
        sb.append("flooded lead acid at 25 C; AGM sits roughly 0.1 to 0.2 V higher at the same ")
        sb.append("state of charge.")
        sb.append("</footer></div></body></html>")
        return sb.toString()
    }

    /**
     * Builds an inline SVG that maps crank time linearly to x and minimum voltage to y inside
     * fixed padding on a 760 by 220 canvas.
     */
    private fun crankChart(cranks: List<CrankEvent>): String {
        val w = 760.0; val h = 220.0
        val padL = 44.0; val padR = 14.0; val padT = 14.0; val padB = 30.0
        val sorted = cranks.sortedBy { it.at }
        val tMin = sorted.first().at.toDouble()
        // Forcing at least one millisecond of span keeps a single crank, or cranks sharing one
        // timestamp, from dividing by zero. Such points sit at the left edge.
        val tMax = max(sorted.last().at.toDouble(), tMin + 1)
        // The vertical range always covers 9.0 to 12.6 V plus 0.3 V margin, so the 9.6 V line is
        // always visible. With minima from 10.2 to 11.8 V, the range becomes 8.7 to 12.9 V.
        val vMin = minOf(sorted.minOf { it.voltsMin }, 9.0) - 0.3
        val vMax = maxOf(sorted.maxOf { it.voltsMin }, 12.6) + 0.3

        fun x(t: Double) = padL + (t - tMin) / (tMax - tMin) * (w - padL - padR)
        // Subtracting from vMax turns the scale upside down, so higher voltage appears higher on
        // screen. vMax maps to y 14 and vMin maps to y 190.
        fun y(v: Double) = padT + (vMax - v) / (vMax - vMin) * (h - padT - padB)

        val sb = StringBuilder()
        sb.append("<svg viewBox=\"0 0 $w $h\" width=\"100%\" role=\"img\" ")
        sb.append("aria-label=\"Crank minimum voltage over time\">")

        // Horizontal grid line with a label at every whole volt.
        var gv = ceil(vMin).toInt()
        while (gv <= vMax) {
            val gy = y(gv.toDouble())
            sb.append("<line x1=\"$padL\" y1=\"$gy\" x2=\"${w - padR}\" y2=\"$gy\" stroke=\"#DFE4E0\"/>")
            sb.append("<text x=\"${padL - 6}\" y=\"${gy + 4}\" text-anchor=\"end\" ")
            sb.append("font-size=\"10\" fill=\"#7A8785\">${gv} V</text>")
            gv++
        }
        val passY = y(BatteryAnalyser.CRANK_PASS_V)
        sb.append("<line x1=\"$padL\" y1=\"$passY\" x2=\"${w - padR}\" y2=\"$passY\" ")
        sb.append("stroke=\"#B0700A\" stroke-dasharray=\"5 4\"/>")
        sb.append("<text x=\"${w - padR}\" y=\"${passY - 5}\" text-anchor=\"end\" font-size=\"10\" ")
        sb.append("fill=\"#B0700A\">9.6 V pass threshold</text>")

        // A connecting line needs at least two points, so a single crank is drawn as a dot only.
        if (sorted.size > 1) {
            sb.append("<polyline fill=\"none\" stroke=\"#0E6B6B\" stroke-width=\"1.5\" points=\"")
            for (c in sorted) sb.append("${fmt(x(c.at.toDouble()))},${fmt(y(c.voltsMin))} ")
            sb.append("\"/>")
        }
        for (c in sorted) {
            // Dots below the 9.6 V threshold are drawn red, and the rest are drawn teal.
            val colour = if (c.voltsMin < BatteryAnalyser.CRANK_PASS_V) "#A8352C" else "#0E6B6B"
            sb.append("<circle cx=\"${fmt(x(c.at.toDouble()))}\" cy=\"${fmt(y(c.voltsMin))}\" ")
            sb.append("r=\"3.5\" fill=\"$colour\"/>")
        }
        // Only the first and last crank dates label the time axis.
        sb.append("<text x=\"${padL}\" y=\"${h - 8}\" font-size=\"10\" fill=\"#7A8785\">")
        sb.append(esc(shortDate(sorted.first().at))).append("</text>")
        sb.append("<text x=\"${w - padR}\" y=\"${h - 8}\" text-anchor=\"end\" font-size=\"10\" ")
        sb.append("fill=\"#7A8785\">")
        sb.append(esc(shortDate(sorted.last().at))).append("</text>")
        sb.append("</svg>")
        return sb.toString()
    }

    /**
     * Locale.UK guarantees a dot as the decimal separator. A comma would corrupt SVG coordinates
     * such as "44.0,120.5".
     */
    private fun fmt(v: Double): String = "%.1f".format(Locale.UK, v)
    /**
     * A null value yields the em dash entity, which is already HTML and must not be passed through
     * esc.
     */
    private fun formatVolts(v: Double?): String =
        v?.let { "%.2f V".format(Locale.UK, it) } ?: "&mdash;"
    private fun plural(n: Int) = if (n == 1) "" else "s"
    /**
     * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
     * threads.
     */
    private fun dateTime(t: Long): String =
        SimpleDateFormat("d MMM, HH:mm", Locale.UK).format(Date(t))
    private fun shortDate(t: Long): String =
        SimpleDateFormat("d MMM", Locale.UK).format(Date(t))
    /**
     * Fractions of a second are truncated, and hours drop their leftover seconds. For example,
     * 59.9 gives "59s", 3725 gives "1h 2m" and 7200 gives "2h 0m". The dashboard and the battery
     * screen show their durations the same way.
     */
    internal fun duration(seconds: Double): String {
        val s = seconds.toLong()
        return when {
            s < 60 -> "${s}s"
            s < 3600 -> "${s / 60}m"
            else -> "${s / 3600}h ${(s % 3600) / 60}m"
        }
    }
    /**
     * The ampersand is replaced first so that the entities added by the later replacements are not
     * escaped again. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")
}
