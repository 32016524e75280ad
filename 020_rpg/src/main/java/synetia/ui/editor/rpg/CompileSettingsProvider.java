/*
 * Registers a fixed set of eight RPG compile settings with the compile settings service when the
 * DI container binds it; unbinding removes nothing. Each setting pairs a compile command with an
 * argument template whose ${...} placeholders are filled in elsewhere, and optionally names
 * default source types.
 */
package synetia.ui.editor.rpg;

import synetia.services.api.CompileSettings;
import synetia.services.api.ICompileSettingsProvider;

public class CompileSettingsProvider {

	// DI
	public void bindCompileSettingsProvider(ICompileSettingsProvider service) {
		addCompileSettings(service);
	}

	// DI
	public void unbindCompileSettingsProvider(ICompileSettingsProvider service) {
		// nothing to do
	}

	/**
	 * Each setting is built fluently and handed to the service at once, and each assignment makes
	 * a new object. Member-based entries address source through ${library}/${fileName} and
	 * ${name}. Stream-file entries set the IFS flag and use ${ifspath} and ${basename} instead.
	 */
	private void addCompileSettings(ICompileSettingsProvider service) {
		// RPGLE Module
		CompileSettings cs = new CompileSettings()
				.setId("synetia.ui.editor.compiler.rpgmod.ifs")
				.setName("RPG ILE Module (Stream File)")
				.setCompileCommand("CRTRPGMOD")
				.setArguments(
						"SRCSTMF('${ifspath}') MODULE(${object_library}/${basename}) OPTION(*EVENTF)")
				.setIfsSetting(true).addDefaultSourceType("rpgmod");
		// rpgmod ends up with two defaults, this stream-file entry and the member-based module
		// entry below.
		service.add(cs);
		
		// RPG Program
		cs = new CompileSettings()
				.setId("synetia.ui.editor.compiler.rpg3")
				.setName("RPG Program")
				.setCompileCommand("CRTRPGPGM")
				.setArguments(
						"SRCFILE(${library}/${fileName}) SRCMBR(${name}) PGM(${object_library}/${name}) OPTION(*SRCDBG)")
				.addDefaultSourceType("rpg");
		service.add(cs);

		// rpgmod
		cs = new CompileSettings()
				.setId("synetia.ui.editor.compiler.rpgmod")
				.setName("RPG ILE Module")
				.setCompileCommand("CRTRPGMOD")
				.setArguments(
						"SRCFILE(${library}/${fileName}) SRCMBR(${name}) MODULE(${object_library}/${name}) OPTION(*EVENTF)")
				.addDefaultSourceType("rpgmod");
		service.add(cs);

		// rpgle
		cs = new CompileSettings()
				.setId("synetia.ui.editor.compiler.rpgpgm")
				.setName("RPG Bound Program")
				.setCompileCommand("CRTBNDRPG")
				.setArguments(
						"SRCFILE(${library}/${fileName}) SRCMBR(${name}) PGM(${object_library}/${name}) OPTION(*EVENTF)")
				.addDefaultSourceType("rpgle");
		service.add(cs);

		// rpgle
		cs = new CompileSettings()
				.setId("synetia.ui.editor.compiler.rpgpgm.ifs")
				.setName("RPG Bound Program (Stream File)")
				.setCompileCommand("CRTBNDRPG")
				.setArguments(
						"SRCSTMF('${ifspath}') PGM(${object_library}/${basename}) OPTION(*EVENTF)")
				.setIfsSetting(true).addDefaultSourceType("rpg")
				.addDefaultSourceType("rpgle");
		// This entry is a default for both rpg and rpgle, so each of those types also has a
		// second, member-based default.
		service.add(cs);

		// sqlrpgle
		cs = new CompileSettings()
				.setId("synetia.ui.editor.compiler.ilesql")
				.setName("RPG ILE SQL Object")
				.setCompileCommand("CRTSQLRPGI")
				.setArguments(
						"SRCFILE(${library}/${fileName}) SRCMBR(${name}) OBJ(${object_library}/${name}) OPTION(*EVENTF)")
				.addDefaultSourceType("sqlrpgle");
		service.add(cs);

		cs = new CompileSettings()
				.setId("synetia.ui.editor.compiler.ilesql.ifs")
				.setName("RPG ILE SQL Object (Stream File)")
				.setCompileCommand("CRTSQLRPGI")
				.setArguments(
						"SRCSTMF('${ifspath}') OBJ(${object_library}/${basename}) OPTION(*EVENTF)")
				.setIfsSetting(true).addDefaultSourceType("sqlrpgle");
		// Together with the member-based entry above, sqlrpgle has two defaults, one for members
		// and one for stream files.
		service.add(cs);

		// sqlrpg
		cs = new CompileSettings()
				.setId("synetia.ui.editor.compiler.sqlrpgpgm")
				.setName("RPG SQL Program")
				.setCompileCommand("CRTSQLRPG")
				.setArguments(
						"SRCFILE(${library}/${fileName}) SRCMBR(${name}) PGM(${object_library}/${name}) OPTION(*EVENTF)");
		// Unlike the others, this entry adds no default source type.
		service.add(cs);
	}

}
