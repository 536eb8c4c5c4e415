/*
 * Holds ready-made composable content blocks as fields of one object, so callers can pass the same
 * lambda instance as a slot (a label, title, icon or whole sample panel) instead of building a new
 * one on each composition. Most fields wrap a single Text or DesignGlyph, while three build larger
 * panels: a colour palette strip, an icon-and-two-lines row, and an interactive controls sample.
 * The fields share no state with one another, and the controls panel keeps its own remembered
 * toggles. Values typed with a RowScope receiver can only be invoked where a RowScope receiver is
 * supplied.
 */
@file:Suppress("FunctionName")

package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * As an object, each lambda is created once when the object is initialized, and every read returns
 * that same reference, so a slot argument taken from here stays equal across recompositions.
 */
internal object ComposableSingletonsMorgaDesignPrototype {
    /* synthetic lambdas */
    internal val lambda144441209: @Composable RowScope.() -> Unit = { Text(designText("close")) }
    /**
     * Same content as the other "close" fields but a distinct instance, so which of them a caller
     * passes changes nothing on screen.
     */
    internal val lambda253710223: @Composable RowScope.() -> Unit = { Text(designText("close")) }
    internal val lambda649949520: @Composable () -> Unit = { Text(designText("search")) }
    internal val lambda844396722: @Composable () -> Unit = { Text(designText("folders")) }
    internal val lambda1101109866: @Composable RowScope.() -> Unit = { Text(designText("close")) }
    internal val lambda1149876465: @Composable () -> Unit = { DesignGlyph(DesignIcon.Search) }
    internal val lambda1297422321: @Composable () -> Unit = { Text(designText("write")) }
    internal val lambda1310871142: @Composable () -> Unit = { Text(designText("to")) }
    internal val lambda1499133841: @Composable () -> Unit = { Text(designText("preview")) }
    /**
     * Shown in MorgaDesign.blue, unlike the neighbouring plain labels, and needs a RowScope
     * receiver where it is invoked.
     */
    internal val lambda1680735960: @Composable RowScope.() -> Unit = {
        Text(text = "CC / BCC", color = MorgaDesign.blue)
    }
    
    /**
     * Uses a literal rather than designText, so the text appears exactly as written.
     */
    internal val lambda1836021283: @Composable () -> Unit = {
        Text(text = "BCC")
    }
    
    internal val lambda2082228884: @Composable () -> Unit = {
        Text(text = "CC")
    }
    
    internal val lambda1906327702: @Composable () -> Unit = { Text(designText("actions")) }
    /**
     * Builds a swatch panel: a bold title, one row of colour blocks, then a muted caption, spaced
     * 16dp apart inside 20dp padding.
     */
    internal val lambda2025697093: @Composable () -> Unit = {
        
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            
            Text(
                designText("palette"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each colour becomes a Box with weight(1f), so the five swatches split the row
                // equally after the gaps; on a 360dp-wide screen, 360 − 2×20 padding = 320, minus
                // 4 gaps × 8 = 288, giving 57.6dp per swatch.
                listOf(
                    MorgaDesign.ink,
                    MorgaDesign.blue,
                    MorgaDesign.cyan,
                    MorgaDesign.gold,
                    MorgaDesign.paper,
                ).forEach { color ->
                    Box(
                        Modifier
                            .weight(1f)
                            .height(52.dp)
                            .background(color, MorgaDesign.control)
                            .border(1.dp, MorgaDesign.line, MorgaDesign.control),
                    )
                }
            }
            
            Text(
                designText("palette_description"),
                style = MaterialTheme.typography.bodySmall,
                color = MorgaDesign.muted,
            )
        }
        
    }
    /**
     * A single row of glyph, 12dp gap, then a title over a smaller muted second line, centred
     * vertically.
     */
    internal val lambda276906769: @Composable () -> Unit = {
        
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            
            DesignGlyph(DesignIcon.Calendar, MorgaDesign.blue)
            
            Spacer(Modifier.width(12.dp))
            
            Column {
                
                Text(
                    designText("review"),
                    fontWeight = FontWeight.SemiBold,
                )
                
                Text(
                    designText("review_time"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MorgaDesign.muted,
                )
            }
        }
    }
    
    internal val lambda480949682: @Composable () -> Unit = {
        
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            
            Text(
                designText("controls"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            
            // State is remembered in the composition that invokes this lambda, not in the object,
            // so each place it is shown gets its own toggle, which starts at true and resets when
            // that place leaves the composition.
            var selected by remember { mutableStateOf(true) }
            
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The click handler is empty, so this button only shows the primary look.
                DesignAction(
                    label = designText("primary"),
                    primary = true,
                    onClick = {},
                )
                
                // Clicking flips the remembered flag, and the new value is passed back as selected
                // on the next recomposition.
                DesignAction(
                    label = designText("selected"),
                    selected = selected,
                    onClick = { selected = !selected },
                )
            }
            
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                DesignAction(
                    label = designText("secondary"),
                    onClick = {},
                )
                
                // Passed enabled = false to show the inactive appearance.
                DesignAction(
                    label = designText("disabled"),
                    enabled = false,
                    onClick = {},
                )
            }
            
            HorizontalDivider(color = MorgaDesign.line)
            
            // Kept separately from selected, so the switch and the selected button change
            // independently.
            var notifications by remember { mutableStateOf(true) }
            
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                
                // weight(1f) gives the text column all width left over, which pushes the Switch to
                // the row's end.
                Column(Modifier.weight(1f)) {
                    
                    Text(
                        designText("notifications"),
                        fontWeight = FontWeight.Medium,
                    )
                    
                    Text(
                        designText("state_description"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MorgaDesign.muted,
                    )
                }
                
                // The switch is controlled: checked comes only from notifications, so without
                // writing the new value back in onCheckedChange it would never change.
                Switch(
                    checked = notifications,
                    onCheckedChange = { notifications = it },
                )
            }
        }
        
    }
    /**
     * Another single-label slot, built the same way as the other designText fields.
     */
    internal val lambda506694865: @Composable () -> Unit = { Text(designText("subject")) }
    
}
