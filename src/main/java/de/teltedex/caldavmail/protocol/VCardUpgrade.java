/*
 * Converts the text of a single vCard 3.0 to 4.0 with ez-vcard and refuses when anything is in
 * doubt. prepare parses the input, then reads the raw lines again with vinnie's low-level reader
 * so that what ez-vcard understood can be checked against what was written. It writes 4.0, parses
 * that output back, validates it and pairs every property one-to-one through preservationProblem
 * and preservesProperty. GEO values are compared as decimal text. equivalent runs the same pairing
 * on two 4.0 texts. Every method is static and keeps no shared state.
 */
package de.teltedex.caldavmail.protocol;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.ValidationWarning;
import ezvcard.property.VCardProperty;

/** Deterministic vCard 3.0 to 4.0 conversion. No guessing: every source
property in a vCard must either be copied exactly or cause the whole conversion to be
refused. The converted output is checked for equivalence with the source before it is returned.
*/
public final class VCardUpgrade {
    private VCardUpgrade() {}
    /**
     * Holds the result. converted is non-empty only when problems is empty. With alreadyCurrent
     * set, converted is the unchanged input. The compact constructor stores an unmodifiable copy
     * of problems and throws on a null list or null elements.
     */
    public record Preview(String converted, java.util.List<String> problems, boolean alreadyCurrent) {
        public Preview {
            problems = java.util.List.copyOf(problems);
        }
    }

    /**
     * Each check below ends the method early with a single problem reason. Only the
     * unsupported-property and validation steps collect several problems.
     */
    public static Preview prepare(String rawVcard) {
        try {
            // The limit is 20 * 1024 * 1024 = 20,971,520 characters.
            if (rawVcard == null || rawVcard.length() > 20 * 1024 * 1024)
                return blocked("invalid");
            java.util.List<java.util.List<ezvcard.io.ParseWarning>> sourceWarnings =
                    new java.util.ArrayList<>();
            java.util.List<VCard> source = Ezvcard.parse(rawVcard).warnings(sourceWarnings).all();
            // Zero cards, two or more cards, or any parse warning for any card all return "parse".
            if (source.size() != 1 || sourceWarnings.stream().anyMatch(w -> !w.isEmpty()))
                return blocked("parse");
            VCard v = source.get(0);
            // An existing 4.0 card is returned as-is, without validation or comparison.
            if (v.getVersion() == VCardVersion.V4_0)
                return new Preview(rawVcard, java.util.Collections.emptyList(), true);
            // The source UID is required here because the identity check later compares it with
            // the UID of the re-parsed output.
            if (v.getVersion() != VCardVersion.V3_0 || v.getUid() == null || v.getUid().getValue().isBlank())
                return blocked("version-or-uid");
            java.util.List<String> problems = new java.util.ArrayList<>();
            // Every unsupported property is listed rather than stopping at the first one, so the
            // preview shows all of them.
            for (VCardProperty property : v.getProperties())
                if (!property.isSupportedBy(VCardVersion.V4_0))
                    problems.add("unsupported:" + name(property));
            if (!problems.isEmpty()) return new Preview("", problems, false);
            java.util.List<com.github.mangstadt.vinnie.VObjectProperty> physical =
                    originalProperties(rawVcard);
            for (var property : physical) {
                // For these date properties the pattern matches date-times with a fractional
                // second, for example "2001-02-03T04:05:06.789Z". Such a value blocks with
                // "precision:BDAY" (or the matching name) unless a VALUE parameter equals text.
                if (java.util.Set.of("BDAY", "ANNIVERSARY", "DEATHDATE", "REV")
                        .contains(property.getName().toUpperCase(java.util.Locale.ROOT))) {
                    String value = property.getValue();
                    boolean partialToken = value.matches("(?i)[0-9-]+T[0-9:]+[.,][0-9]+(?:Z|[+-][0-9:]+)?");
                    boolean explicitTextValue = property.getParameters().getMap().entrySet().stream()
                            .anyMatch(entry -> entry.getKey() != null
                                    && entry.getKey().equalsIgnoreCase("VALUE")
                                    && entry.getValue().stream()
                                    .anyMatch(type -> "text".equalsIgnoreCase(type)));
                    if (partialToken && !explicitTextValue)
                        return blocked("precision:" + property.getName());
                }
            }
            // Counts the raw top-level lines except VERSION and LABEL; labelsAreUnambiguous
            // handles LABEL separately. If this count differs from the number of parsed
            // properties, some line was dropped or split while parsing.
            long physicalProperties = physical.stream()
                    .filter(property -> !property.getName().equalsIgnoreCase("VERSION")
                            && !property.getName().equalsIgnoreCase("LABEL"))
                    .count();
            if (physicalProperties != v.getProperties().size()
                    || !labelsAreUnambiguous(physical, v))
                return blocked("ambiguous-or-unparsed-properties");
            // normalized is both what gets written and the baseline for preservationProblem.
            // Removing TYPE=internet from emails is therefore the only change to the source that
            // the comparison accepts.
            VCard normalized = new VCard(v);
            for (ezvcard.property.Email email : normalized.getEmails())
                email.getParameters().getTypes().removeIf(type -> "internet".equalsIgnoreCase(type));
            // With prodId(false) no PRODID line is added. An added line would make the property
            // counts differ in preservationProblem.
            String converted = Ezvcard.write(normalized).version(VCardVersion.V4_0).prodId(false).go();
            java.util.List<java.util.List<ezvcard.io.ParseWarning>> convertedWarnings = new java.util.ArrayList<>();
            java.util.List<VCard> back = Ezvcard.parse(converted).warnings(convertedWarnings).all();
            if (back.size() != 1 || convertedWarnings.stream().anyMatch(w -> !w.isEmpty()))
                return blocked("output-parse");
            VCard upgraded = back.get(0);
            // The UID must survive the round trip exactly, compared as a case-sensitive string.
            if (upgraded.getVersion() != VCardVersion.V4_0 || upgraded.getUid() == null
                    || !v.getUid().getValue().equals(upgraded.getUid().getValue()))
                return blocked("identity");
            // A null key marks a warning about the whole card. The reason uses the warning code
            // when there is one, otherwise its message, for example "validation:TEL:8".
            for (var entry : upgraded.validate(VCardVersion.V4_0))
                for (ValidationWarning warning : entry.getValue())
                    problems.add("validation:" + (entry.getKey() == null ? "VCARD" : name(entry.getKey())) + ":" + (warning.getCode() == null ? warning.getMessage() : warning.getCode()));
            if (!problems.isEmpty()) return new Preview("", problems, false);
            // GEO is checked on the raw text of the source and the output, not on parsed numbers.
            if (!preservesCoordinates(physical, originalProperties(converted)))
                return blocked("precision:GEO");
            String preservationProblem = preservationProblem(normalized, upgraded);
            if (preservationProblem != null)
                return blocked("preservation:" + preservationProblem);
            return new Preview(converted, java.util.Collections.emptyList(), false);
        } catch (Exception ex) {
            return blocked("invalid");
        }
    }

    private static Preview blocked(String reason) {
        return new Preview("", java.util.List.of(reason), false);
    }

    /**
     * Returns true only when both texts are single valid 4.0 cards with the same UID and their
     * properties pair off one-to-one. A single warnings list collects warnings from both parses,
     * so a warning in either one fails the check.
     */
    public static boolean equivalent(String expectedVcard, String actualVcard) {
        try {
            java.util.List<java.util.List<ezvcard.io.ParseWarning>> warnings = new java.util.ArrayList<>();
            java.util.List<VCard> expected = Ezvcard.parse(expectedVcard).warnings(warnings).all();
            java.util.List<VCard> actual = Ezvcard.parse(actualVcard).warnings(warnings).all();
            if (expected.size() != 1 || actual.size() != 1
                    || warnings.stream().anyMatch(w -> !w.isEmpty()))
                return false;
            VCard a = expected.get(0);
            VCard b = actual.get(0);
            if (a.getVersion() != VCardVersion.V4_0 || b.getVersion() != VCardVersion.V4_0
                    || !a.validate(VCardVersion.V4_0).isEmpty()
                    || !b.validate(VCardVersion.V4_0).isEmpty()
                    || a.getUid() == null || b.getUid() == null
                    || !a.getUid().getValue().equals(b.getUid().getValue()))
                return false;
            java.util.List<VCardProperty> actualProperties = new java.util.ArrayList<>(b.getProperties());
            for (VCardProperty property : a.getProperties()) {
                int match = -1;
                // Matching is greedy: each expected property takes the first actual property that
                // fits. A match is removed so it cannot be paired twice. Duplicates must therefore
                // appear the same number of times on both sides.
                for (int i = 0; i < actualProperties.size(); i++) {
                    if (preservesProperty(property, actualProperties.get(i))) {
                        match = i;
                        break;
                    }
                }
                if (match < 0) return false;
                actualProperties.remove(match);
            }
            return actualProperties.isEmpty();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A raw property reports its own name. Other properties use the mapped class name, or their
     * upper-cased simple class name, for example Email becomes "EMAIL".
     */
    private static String name(VCardProperty property) {
        if (property instanceof ezvcard.property.RawProperty raw)
            return raw.getPropertyName();
        return switch (property.getClass().getSimpleName()) {
            case "StructuredName" -> "N";
            case "FormattedName" -> "FN";
            case "Address" -> "ADR";
            case "Telephone" -> "TEL";
            case "Timezone" -> "TZ";
            case "Birthday" -> "BDAY";
            case "Revision" -> "REV";
            case "Organization" -> "ORG";
            case "SourceDisplayText" -> "NAME";
            case "Classification" -> "CLASS";
            default -> property.getClass().getSimpleName().toUpperCase(java.util.Locale.ROOT);
        };
    }
    /**
     * Returns null on success and "properties" when the counts differ. Otherwise it returns the
     * name of the first expected property that has no partner left.
     */
    private static String preservationProblem(VCard expected, VCard actual) {
        java.util.List<ezvcard.property.VCardProperty> expectedProperties =
                new java.util.ArrayList<>(expected.getProperties());
        java.util.List<ezvcard.property.VCardProperty> actualProperties =
                new java.util.ArrayList<>(actual.getProperties());
        if (expectedProperties.size() != actualProperties.size()) return "properties";
        for (ezvcard.property.VCardProperty property : expectedProperties) {
            int match = -1;
            for (int i = 0; i < actualProperties.size(); i++)
                if (preservesProperty(property, actualProperties.get(i))) {
                    match = i; break;
                }
            if (match < 0) return name(property);
            actualProperties.remove(match);
        }
        return null;
    }

    /**
     * Pairs GEO lines by their order. The left side may be 3.0 "lat;lon" or a geo: URI. The right
     * side is a URI whose ";params" are dropped. For example, "37.5;-122.08" and
     * "geo:37.50,-122.08" both become two parts. BigDecimal.compareTo ignores scale, so "37.5"
     * equals "37.50". Only two or three parts are accepted.
     */
    private static boolean preservesCoordinates(java.util.List<com.github.mangstadt.vinnie.VObjectProperty> a,
            java.util.List<com.github.mangstadt.vinnie.VObjectProperty> b) {
                java.util.List<com.github.mangstadt.vinnie.VObjectProperty> geoA = a.stream()
            .filter(property -> property.getName().equalsIgnoreCase("GEO")).toList();
        java.util.List<com.github.mangstadt.vinnie.VObjectProperty> geoB = b.stream()
            .filter(property -> property.getName().equalsIgnoreCase("GEO")).toList();
        if (geoA.size() != geoB.size()) return false;
        for (int i = 0; i < geoA.size(); i++) {
            String left = geoA.get(i).getValue();
            String[] leftParts = left.regionMatches(true, 0, "geo:", 0, 4)
                    ? left.substring(4).split(";", 2)[0].split(",", -1) : left.split(";", -1);
            String[] right = geoB.get(i).getValue()
                    .replaceFirst("(?i)^geo:", "").split(";", 2)[0].split(",", -1);
            if (leftParts.length != right.length || leftParts.length < 2 || leftParts.length > 3) return false;
            for (int j = 0; j < leftParts.length; j++)
                if (new java.math.BigDecimal(leftParts[j]).compareTo(new java.math.BigDecimal(right[j])) != 0)
                    return false;
        }
        return true;
    }
    /**
     * The check is not symmetric. A pref given as TYPE=pref turns into PREF=1 only on the left
     * side, which is the source or expected card.
     */
    private static boolean preservesProperty(VCardProperty left, VCardProperty right) {
        if (left.getClass() != right.getClass()
                || !java.util.Objects.equals(left.getGroup(), right.getGroup()))
            return false;
        // A raw property must be fully equal, parameters included, and returns before the pref and
        // parameter checks.
        if (left instanceof ezvcard.property.RawProperty)
            return left.equals(right);
        if (left instanceof ezvcard.property.BinaryProperty<?> binaryLeft) {
            if (!(right instanceof ezvcard.property.BinaryProperty<?> binaryRight)
                    || !java.util.Arrays.equals(binaryLeft.getData(), binaryRight.getData())
                    || !java.util.Objects.equals(binaryLeft.getUrl(), binaryRight.getUrl())
                    || !java.util.Objects.equals(binaryLeft.getContentType(),
                            binaryRight.getContentType()))
                return false;
        } else if (!(left instanceof ezvcard.property.Uid)) {
            // The copies have their parameters cleared so that equals compares values only. The
            // originals keep their parameters for the checks below.
            VCardProperty leftValue = left.copy();
            VCardProperty rightValue = right.copy();
            leftValue.setParameters(new ezvcard.parameter.VCardParameters());
            rightValue.setParameters(new ezvcard.parameter.VCardParameters());
            if (!leftValue.equals(rightValue)) return false;
        }
        Integer leftPref = left.getParameters().getPref();
        // For example, TYPE=home,pref with no PREF is treated as PREF=1, which matches a 4.0
        // PREF=1.
        if (leftPref == null && left.getParameters().getTypes().stream()
                .anyMatch("pref"::equalsIgnoreCase))
            leftPref = 1;
        if (!java.util.Objects.equals(leftPref, right.getParameters().getPref()))
            return false;
        return types(left).equals(types(right))
                && otherParameters(left).equals(otherParameters(right));
    }

    /**
     * Lower-cased and sorted, so case, order and duplicates in TYPE don't matter. pref is left out
     * because the pref check above covers it.
     */
    private static java.util.Set<String> types(VCardProperty property) {
        java.util.TreeSet<String> values = new java.util.TreeSet<>();
        for (String type : property.getParameters().getTypes())
            if (!type.equalsIgnoreCase("pref"))
                values.add(type.toLowerCase(java.util.Locale.ROOT));
        return values;
    }

    /**
     * Parameters not covered elsewhere or tied to encoding. Names are upper-cased and each value
     * list keeps its order, so a different value order counts as a difference.
     */
    private static java.util.Map<String, java.util.List<String>> otherParameters(VCardProperty property) {
        java.util.TreeMap<String, java.util.List<String>> parameters = new java.util.TreeMap<>();
        property.getParameters().asMap().forEach((name, values) -> {
            if (!java.util.Set.of("TYPE", "PREF", "VALUE", "ENCODING", "CHARSET")
                    .contains(name.toUpperCase(java.util.Locale.ROOT)))
                parameters.put(name.toUpperCase(java.util.Locale.ROOT), java.util.List.copyOf(values));
        });
        return parameters;
    }

    /**
     * Returns the property lines exactly as written, for both the source and the converted text.
     * Lines inside nested components are excluded by requiring the parent chain to be exactly
     * VCARD. Warnings are ignored here, since ez-vcard warnings already block the conversion.
     */
    private static java.util.List<com.github.mangstadt.vinnie.VObjectProperty> originalProperties(String vcard)
            throws Exception {
        java.util.ArrayList<com.github.mangstadt.vinnie.VObjectProperty> result =
                new java.util.ArrayList<>();
        com.github.mangstadt.vinnie.io.SyntaxRules rules =
                com.github.mangstadt.vinnie.io.SyntaxRules.vcard();
        // Sets 3.0 as the reader's default syntax style for the escaping and folding rules.
        rules.setDefaultSyntaxStyle(VCardVersion.V3_0.getSyntaxStyle());
        try (var reader = new com.github.mangstadt.vinnie.io.VObjectReader(
                new java.io.StringReader(vcard), rules)) {
            reader.parse(new com.github.mangstadt.vinnie.io.VObjectDataListener() {
                public void onVersion(String value, com.github.mangstadt.vinnie.io.Context context) {}
                public void onProperty(com.github.mangstadt.vinnie.VObjectProperty property,
                        com.github.mangstadt.vinnie.io.Context context) {
                    if (context.getParentComponents().equals(java.util.List.of("VCARD")))
                        result.add(property);
                }
                public void onComponentBegin(String name, com.github.mangstadt.vinnie.io.Context context) {}
                public void onComponentEnd(String name, com.github.mangstadt.vinnie.io.Context context) {}
                public void onWarning(com.github.mangstadt.vinnie.io.Warning warning,
                        com.github.mangstadt.vinnie.VObjectProperty property, Exception cause,
                        com.github.mangstadt.vinnie.io.Context context) {}
            });
        }
        return result;
    }

    /**
     * Each LABEL may carry only TYPE parameters. It must fit exactly one ADR in the same group,
     * where an ungrouped LABEL fits any group, whose types include all of the label's types. No
     * ADR may be claimed twice. For example, LABEL;TYPE=work alongside ADR;TYPE=work,home and
     * ADR;TYPE=work refuses because two addresses fit. A LABEL without types fits every address,
     * so it passes only when a single ADR is in reach.
     */
    private static boolean labelsAreUnambiguous(java.util.List<com.github.mangstadt.vinnie.VObjectProperty> physical,
            VCard v) {
        java.util.List<com.github.mangstadt.vinnie.VObjectProperty> addresses = physical.stream()
            .filter(property -> property.getName().equalsIgnoreCase("ADR")).toList();
        java.util.HashSet<Integer> used = new java.util.HashSet<>();
        for (com.github.mangstadt.vinnie.VObjectProperty label : physical) {
            if (!label.getName().equalsIgnoreCase("LABEL")) continue;
            if (label.getParameters().getMap().keySet().stream()
                    .anyMatch(name -> !name.equalsIgnoreCase("TYPE")))
                return false;
            java.util.ArrayList<Integer> matches = new java.util.ArrayList<>();
            java.util.Set<String> labelTypes = rawTypes(label);
            for (int i = 0; i < addresses.size(); i++) {
                var address = addresses.get(i);
                boolean sameGroup = label.getGroup() == null || label.getGroup().isBlank()
                        || label.getGroup().equalsIgnoreCase(
                        java.util.Objects.toString(address.getGroup(), ""));
                if (sameGroup && rawTypes(address).containsAll(labelTypes))
                    matches.add(i);
            }
            if (matches.size() != 1 || !used.add(matches.get(0))) return false;
            // Takes the parsed Address at the same index as the raw ADR line. This requires both
            // lists to be the same length and in the same order.
            if (v.getAddresses().size() != addresses.size()) return false;
            String actual = v.getAddresses().get(matches.get(0)).getLabel();
            // Line endings are normalized on both sides, so CRLF and LF count as the same label
            // text.
            String expected = com.github.mangstadt.vinnie.io.VObjectPropertyValues
                    .unescape(label.getValue()).replace("\r\n", "\n");
            if (actual == null || !actual.replace("\r\n", "\n").equals(expected)) return false;
        }
        return true;
    }

    /**
     * Splits comma-joined values and removes pref, for example TYPE=WORK,PREF becomes {work}.
     */
    private static java.util.Set<String> rawTypes(
            com.github.mangstadt.vinnie.VObjectProperty property) {
        java.util.TreeSet<String> types = new java.util.TreeSet<>();
        property.getParameters().getMap().forEach((name, values) -> {
            if (name.equalsIgnoreCase("TYPE"))
                for (String value : values)
                    for (String item : value.split(","))
                        if (!item.equalsIgnoreCase("pref"))
                            types.add(item.toLowerCase(java.util.Locale.ROOT));
        });
        return types;
    }
}
