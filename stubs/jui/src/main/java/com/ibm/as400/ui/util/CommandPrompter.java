/*
 * Stand-in for JTOpen's JUI class com.ibm.as400.ui.util.CommandPrompter (not on Maven Central),
 * written anew: a modal Swing dialog that prompts a CL command string. The command name and each
 * parameter (KEYWORD(value), or a positional value with no keyword) are shown as editable fields;
 * parameters can be added, and a parameter with an empty value is left out. Unlike the original,
 * it does not read the command's definition from the system.
 */
package com.ibm.as400.ui.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import com.ibm.as400.access.AS400;

public class CommandPrompter {

    private static final int OK = 0;
    private static final int CANCEL = 2;

    private final Frame parent;
    private final AS400 system;
    private String command;

    public CommandPrompter(Frame parent, AS400 system, String command) {
        this.parent = parent;
        this.system = system;
        this.command = command == null ? "" : command.trim();
    }

    /** The frame that owns the prompt dialog. */
    public Frame getParent() {
        return parent;
    }

    /** The command as it was last confirmed with OK (or as given). */
    public String getCommandString() {
        return command;
    }

    /**
     * Shows the prompt and waits until it is closed.
     *
     * @return 0 when confirmed with OK (the command string is then updated), 2 when cancelled
     */
    public int showDialog() {
        // The system only supplies the dialog title here. Unlike JTOpen's prompter, this one never
        // asks the system for anything.
        String title = "Prompt" + (system != null && system.getSystemName() != null && !system.getSystemName().isEmpty()
                ? " - " + system.getSystemName() : "");
        JDialog dialog = new JDialog(parent, title, true);
        List<String[]> parsed = parse(command);

        JTextField name = new JTextField(parsed.get(0)[1], 30);
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Command:"));
        top.add(name);

        DefaultTableModel model = new DefaultTableModel(new Object[] { "Keyword", "Value" }, 0);
        for (String[] parameter : parsed.subList(1, parsed.size())) {
            model.addRow(parameter);
        }
        JTable table = new JTable(model);
        table.getColumnModel().getColumn(0).setPreferredWidth(100);
        table.getColumnModel().getColumn(1).setPreferredWidth(300);

        int[] result = { CANCEL };
        JButton add = new JButton("Add parameter");
        add.addActionListener(e -> model.addRow(new Object[] { "", "" }));
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            if (table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            List<String[]> edited = new ArrayList<>();
            for (int r = 0; r < model.getRowCount(); r++) {
                edited.add(new String[] { String.valueOf(model.getValueAt(r, 0)), String.valueOf(model.getValueAt(r, 1)) });
            }
            command = build(name.getText(), edited);
            result[0] = OK;
            dialog.dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(add);
        buttons.add(ok);
        buttons.add(cancel);

        JPanel content = new JPanel(new BorderLayout(4, 4));
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.add(top, BorderLayout.NORTH);
        content.add(new JScrollPane(table), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.setSize(560, 360);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        return result[0];
    }

    /**
     * Splits a command string: the first entry is {"", name}, then one {keyword, value} per
     * parameter; a positional value has an empty keyword. Quotes ('...' with '' inside) and nested
     * parentheses are kept whole.
     */
    static List<String[]> parse(String command) {
        List<String[]> result = new ArrayList<>();
        int i = 0;
        int n = command.length();
        int start = i;
        while (i < n && !Character.isWhitespace(command.charAt(i))) {
            i++;
        }
        result.add(new String[] { "", command.substring(start, i) });
        while (i < n) {
            while (i < n && Character.isWhitespace(command.charAt(i))) {
                i++;
            }
            if (i >= n) {
                break;
            }
            start = i;
            while (i < n && command.charAt(i) != '(' && command.charAt(i) != '\''
                    && !Character.isWhitespace(command.charAt(i))) {
                i++;
            }
            if (i < n && command.charAt(i) == '(' && i > start) {
                String keyword = command.substring(start, i);
                int valueStart = ++i;
                int depth = 1;
                boolean quoted = false;
                while (i < n && depth > 0) {
                    char c = command.charAt(i);
                    if (c == '\'') {
                        quoted = !quoted;
                    } else if (!quoted && c == '(') {
                        depth++;
                    } else if (!quoted && c == ')') {
                        depth--;
                    }
                    i++;
                }
                result.add(new String[] { keyword, command.substring(valueStart, depth == 0 ? i - 1 : i) });
            } else {
                // positional value, maybe quoted
                i = start;
                boolean quoted = false;
                int depth = 0;
                while (i < n && (quoted || depth > 0 || !Character.isWhitespace(command.charAt(i)))) {
                    char c = command.charAt(i);
                    if (c == '\'') {
                        quoted = !quoted;
                    } else if (!quoted && c == '(') {
                        depth++;
                    } else if (!quoted && c == ')') {
                        depth = Math.max(0, depth - 1);
                    }
                    i++;
                }
                result.add(new String[] { "", command.substring(start, i) });
            }
        }
        return result;
    }

    /** The command name followed by every parameter that has a value. */
    static String build(String name, List<String[]> parameters) {
        StringBuilder sb = new StringBuilder(name.trim());
        for (String[] p : parameters) {
            String keyword = p[0] == null ? "" : p[0].trim();
            String value = p[1] == null ? "" : p[1].trim();
            if (value.isEmpty()) {
                continue;
            }
            sb.append(' ');
            sb.append(keyword.isEmpty() ? value : keyword + "(" + value + ")");
        }
        return sb.toString();
    }
}
