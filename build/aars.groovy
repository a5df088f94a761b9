// Puts the AAR dependencies on the classpath and compiles the app's resources with aapt.
// Runs in generate-sources (gmavenplus execute, which resolves test scope):
//  1. unpacks each aar to target/aars/<group>/<artifact>-<version>/ and patches its res/ for aapt v1;
//  2. points the artifact at the unpacked classes.jar (libs/*.jar become extra artifacts);
//  3. runs aapt (app res first) and writes R.java for yo.app, res and every library package;
//  4. adds target/generated-sources/r as a compile source root.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

import java.util.zip.ZipFile

def target = new File(project.build.directory)
def aarsDir = new File(target, 'aars')
def genDir = new File(target, 'generated-sources/r')
def symDir = new File(target, 'r-symbols')
new File(target, 'tmp').mkdirs()

def aarHandler = new DefaultArtifactHandler('aar')
aarHandler.language = 'java'
aarHandler.addedToClasspath = true
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.language = 'java'
jarHandler.addedToClasspath = true

// Original .aar paths, kept so a second run in the same build (after clean) still finds them.
Map<String, File> originals = (Map<String, File>) (project.getContextValue('aars.originals') ?: [:])
project.setContextValue('aars.originals', originals)

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            def out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath)) return
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> os << zf.getInputStream(e) }
        }
    }
}

def patchRes = { File resDir ->
    if (!resDir.isDirectory()) return
    resDir.eachDir { dir ->
        dir.eachFileMatch(~/.*\.xml/) { f ->
            def text = f.getText('UTF-8')
            def orig = text
            if (dir.name == 'values' || dir.name.startsWith('values-')) {
                text = text.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                text = text.replaceAll(/<id\s+name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
                text = text.replaceAll(/(<attr\s+name="android:[^"]+")\s+format="[^"]*"/, '$1')
                text = text.replaceAll(/<attr\s+format="[^"]*"\s+(name="android:[^"]+")/, '<attr $1')
            } else {
                text = text.replace('"@id/', '"@+id/')
            }
            if (text != orig) f.setText(text, 'UTF-8')
        }
    }
}

def resDirs = []
def libs = []   // [package, R.txt]
def extra = []
project.artifacts.each { a ->
    if (a.type != 'aar') return
    def key = "${a.groupId}:${a.artifactId}:${a.version}".toString()
    File aar = a.file
    if (aar != null && aar.name.endsWith('.aar')) originals[key] = aar else aar = originals[key]
    if (aar == null) throw new IllegalStateException("no .aar file for " + key)
    def dir = new File(aarsDir, "${a.groupId}/${a.artifactId}-${a.version}")
    def marker = new File(dir, '.unpacked')
    if (!marker.exists() || marker.lastModified() < aar.lastModified()) {
        dir.deleteDir()
        dir.mkdirs()
        unzip(aar, dir)
        patchRes(new File(dir, 'res'))
        marker.text = aar.path
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {
        // An aar without classes still needs a jar on the classpath.
        new java.util.jar.JarOutputStream(new FileOutputStream(classes)).close()
    }
    a.file = classes
    a.artifactHandler = aarHandler
    def libsDir = new File(dir, 'libs')
    if (libsDir.isDirectory()) libsDir.eachFileMatch(~/.*\.jar/) { j ->
        def lib = new DefaultArtifact(a.groupId, a.artifactId + '-' + j.name.replace('.jar', ''), a.version,
                a.scope, 'jar', null, jarHandler)
        lib.file = j
        extra << lib
    }
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    def rtxt = new File(dir, 'R.txt')
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (rtxt.exists() && rtxt.length() > 0 && manifest.exists()) {
        def pkg = new groovy.xml.XmlSlurper().parse(manifest).@package.text()
        libs << [pkg, rtxt]
    }
}
if (!extra.isEmpty()) {
    def all = new LinkedHashSet(project.artifacts)
    all.addAll(extra)
    project.setResolvedArtifacts(all)
}

// aapt: the app's res first, so it wins over the libraries'.
genDir.deleteDir()
genDir.mkdirs()
symDir.mkdirs()
def base = project.basedir
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', genDir.path,
           '-F', new File(target, 'resources.ap_').path,
           '--output-text-symbols', symDir.path,
           '--extra-packages', 'res',
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd << '-S' << it.path }
log.info("aapt with ${resDirs.size()} library res dirs")
def proc = new ProcessBuilder(cmd.collect { it.toString() }).redirectErrorStream(true).start()
def output = proc.inputStream.getText('UTF-8')
if (proc.waitFor() != 0) {
    log.error(output)
    throw new IllegalStateException('aapt failed')
}
if (output.trim()) log.debug(output)

// Final ids: "int type name value" and "int[] styleable name { ... }".
def finalIds = [:]
new File(symDir, 'R.txt').eachLine { line ->
    def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m) finalIds["${m[0][2]}/${m[0][3]}".toString()] = [m[0][1], m[0][4]]
}

// Lean R classes for the library packages, from each library's own R.txt.
def byPkg = [:].withDefault { new TreeMap<String, TreeMap<String, List>>() }
libs.each { pkg, rtxt ->
    if (pkg in ['yo.app', 'res']) return
    rtxt.eachLine { line ->
        def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) /
        if (!m) return
        def type = m[0][2], name = m[0][3]
        def fin = finalIds["${type}/${name}".toString()]
        if (fin == null) return
        byPkg[pkg].computeIfAbsent(type, { new TreeMap<String, List>() })[name] = fin
    }
}
byPkg.each { pkg, types ->
    def sb = new StringBuilder()
    sb << "/* Generated by build/aars.groovy from the library's R.txt and aapt's final ids. */\n"
    sb << "package ${pkg};\n\npublic final class R {\n"
    types.each { type, names ->
        sb << "    public static final class ${type} {\n"
        names.each { name, v ->
            def (kind, value) = v
            if (kind == 'int[]') {
                sb << "        public static final int[] ${name} = ${value};\n"
            } else {
                sb << "        public static final int ${name} = ${value};\n"
            }
        }
        sb << "    }\n"
    }
    sb << "}\n"
    def out = new File(genDir, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.setText(sb.toString(), 'UTF-8')
}
log.info("R classes: yo.app, res and ${byPkg.size()} library packages")

project.addCompileSourceRoot(genDir.path)
