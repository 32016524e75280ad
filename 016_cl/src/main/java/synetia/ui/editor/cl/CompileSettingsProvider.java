/*
 * Registers five CL compile settings with the compile-settings service when it is bound: bound
 * programs and modules, each for source members and for stream files, plus a program setting for
 * members only. Each setting names a compile command, an argument template whose ${...}
 * placeholders are left unresolved here, and the source types it is the default for. Unbinding
 * does nothing, so the settings stay with the service.
 */
package synetia.ui.editor.cl;

import synetia.services.api.CompileSettings;
import synetia.services.api.ICompileSettingsProvider;

/**
 * Provides dynamic compile settings to the compile service.
 */
public class CompileSettingsProvider
{
    /**
     * Receives the service to fill; all five settings are added in one pass.
     */
    public void bindCompileSettingsProvider(ICompileSettingsProvider service)
    {
        addClCompileSettings(service);
    }

    public void unbindCompileSettingsProvider(ICompileSettingsProvider service)
    {
        // Nothing to do...
    }

    private void addClCompileSettings(ICompileSettingsProvider service)
    {
        /*
         * Setting 1 - CRTBNDCL for CL sources in members:
         */
        CompileSettings cs = new CompileSettings()
                .setId("synetia.ui.editor.cl.compile.setting.bndclpgm")
                .setName("CL Bound ILE Program")
                .setCompileCommand("CRTBNDCL")
                .setArguments(
                        "SRCFILE(${library}/${fileName}) "
                        + "SRCMBR(${name}) "
                        + "PGM(${object_library}/${name}) "
                        + "OPTION(*EVENTF)")
                .addDefaultSourceType("cl")
                .addDefaultSourceType("clle");
        service.add(cs);

        /*
         * Setting 2 - CRTBNDCL for CL sources in stream files:
         */
        cs = new CompileSettings()
                .setId("synetia.ui.editor.cl.compile.setting.bndclpgm.ifs")
                .setName("CL Bound ILE Program (Stream File)")
                .setCompileCommand("CRTBNDCL")
                .setArguments(
                        "SRCSTMF('${ifspath}') "
                        + "PGM(${object_library}/${basename}) "
                        + "OPTION(*EVENTF)")
                .setIfsSetting(Boolean.TRUE)
                .addDefaultSourceType("cl")
                .addDefaultSourceType("clle");
        service.add(cs);

        /*
         * Setting 3 - CRTCLMOD for CL module sources in members:
         */
        cs = new CompileSettings()
                .setId("synetia.ui.editor.cl.compile.setting.clmod")
                .setName("CL ILE Module")
                .setCompileCommand("CRTCLMOD")
                .setArguments(
                        "SRCFILE(${library}/${fileName}) "
                        + "SRCMBR(${name}) "
                        + "MODULE(${object_library}/${name}) "
                        + "OPTION(*EVENTF)")
                .addDefaultSourceType("clmod");
        service.add(cs);

        /*
         * Setting 4 - CRTCLMOD for CL module sources in stream files:
         */
        cs = new CompileSettings()
                .setId("synetia.ui.editor.cl.compile.setting.clmod.ifs")
                .setName("CL ILE Module (Stream File)")
                .setCompileCommand("CRTCLMOD")
                .setArguments(
                        "SRCSTMF('${ifspath}') "
                        + "MODULE(${object_library}/${basename}) "
                        + "OPTION(*EVENTF)")
                .setIfsSetting(Boolean.TRUE)
                .addDefaultSourceType("clmod");
        service.add(cs);

        /*
         * Setting 5 - CRTCLPGM for OPM CL sources in members:
         */
        cs = new CompileSettings()
                .setId("synetia.ui.editor.cl.compile.setting.clpgm")
                .setName("CL Program")
                .setCompileCommand("CRTCLPGM")
                .setArguments(
                        "SRCFILE(${library}/${fileName}) "
                        + "SRCMBR(${name}) "
                        + "PGM(${object_library}/${name}) "
                        + "OPTION(*SRCDBG)")
                .addDefaultSourceType("clp");
        service.add(cs);
    }
}
