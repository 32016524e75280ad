/*
 * Registers four compile configurations, for display, printer, physical and logical file source,
 * with the compile settings provider handed to bindCompileSettingsProvider. Each configuration
 * pairs a compile command with an argument template and names the source type it applies to by
 * default. The ${...} placeholders in the templates are left unresolved here.
 */
package synetia.ui.editor.dds;

import synetia.services.api.CompileSettings;
import synetia.services.api.ICompileSettingsProvider;

public class CompileSettingsProvider
{
    public void bindCompileSettingsProvider(ICompileSettingsProvider service)
    {
        // Each call adds all four configurations again, so binding the same provider twice calls
        // add twice for each id.
        addCompileSettings(service);
    }

    public void unbindCompileSettingsProvider(ICompileSettingsProvider service)
    {
    }

    private void addCompileSettings(ICompileSettingsProvider service)
    {
        // All four argument templates are identical; only the id, name, command and default source
        // type differ, so a change to the template has to be repeated in every block.
        CompileSettings cs = new CompileSettings()
            .setId("synetia.ui.editor.dds.compile.setting.dspf")
            .setName("Display File")
            .setCompileCommand("CRTDSPF")
            .setArguments("SRCFILE(${library}/${fileName}) SRCMBR(${name}) FILE(${object_library}/${name}) OPTION(*EVENTF)")
            .addDefaultSourceType("dspf");
        service.add(cs);

        cs = new CompileSettings()
            .setId("synetia.ui.editor.dds.compile.setting.prtf")
            .setName("Printer File")
            .setCompileCommand("CRTPRTF")
            .setArguments("SRCFILE(${library}/${fileName}) SRCMBR(${name}) FILE(${object_library}/${name}) OPTION(*EVENTF)")
            .addDefaultSourceType("prtf");
        service.add(cs);

        cs = new CompileSettings()
            .setId("synetia.ui.editor.dds.compile.setting.pf")
            .setName("Physical File")
            .setCompileCommand("CRTPF")
            .setArguments("SRCFILE(${library}/${fileName}) SRCMBR(${name}) FILE(${object_library}/${name}) OPTION(*EVENTF)")
            .addDefaultSourceType("pf");
        service.add(cs);

        cs = new CompileSettings()
            .setId("synetia.ui.editor.dds.compile.setting.lf")
            .setName("Logical File")
            .setCompileCommand("CRTLF")
            .setArguments("SRCFILE(${library}/${fileName}) SRCMBR(${name}) FILE(${object_library}/${name}) OPTION(*EVENTF)")
            .addDefaultSourceType("lf");
        service.add(cs);
    }

}
