/*
 * Diffs a random 1000-byte file against a random 1500-byte one with PatchServer.diff and checks
 * that BsPatch.apply rebuilds the new bytes. It then damages copies of the diff body and checks
 * that each kind of damage is refused with its own IOException message: magic, header and control.
 */
package com.tortevel.release;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import im.hot_patch.server.PatchServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BsPatchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void appliesADiffAndRefusesABadBody() throws Exception {
        Random random = new Random();
        byte[] base = new byte[1000];
        random.nextBytes(base);
        byte[] patched = new byte[1500];
        random.nextBytes(patched);
        File old = folder.newFile();
        Files.write(old.toPath(), base);
        // Both inputs are random and differ on every run, so the round trip is exercised on new
        // data each time.
        byte[] body = PatchServer.diff(base, patched);
        assertArrayEquals(patched, apply(old, body));

        byte[] badMagic = body.clone();
        // Flipping the lowest bit of the first byte is enough to fail the magic check.
        badMagic[0] ^= 1;
        assertEquals("not a hotpatch diff", assertThrows(IOException.class, () -> apply(old, badMagic)).getMessage());
        // Appending one zero byte at the end is reported as a header error, not ignored, so the
        // header has to account for every byte of the body.
        byte[] trailing = Arrays.copyOf(body, body.length + 1);
        assertEquals("corrupt diff header", assertThrows(IOException.class, () -> apply(old, trailing)).getMessage());
        // The new size one short of what the control record writes.
        byte[] overrun = body.clone();
        overrun[8]--;
        assertEquals("corrupt diff control", assertThrows(IOException.class, () -> apply(old, overrun)).getMessage());
    }

    private byte[] apply(File old, byte[] body) throws IOException {
        File diff = folder.newFile();
        Files.write(diff.toPath(), body);
        File output = folder.newFile();
        // The diff is read from offset 0, the start of its file.
        BsPatch.apply(old, diff, 0, output);
        return Files.readAllBytes(output.toPath());
    }
}
